/*
 * Lets a view apply a chosen translation through its single translate method.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

public interface TranslatableView {
    void translate(TranslationLanguages.Translation translation);
}
