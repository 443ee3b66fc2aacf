package com.evsanor.pressreader.android.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in, not app code: Robolectric's own ViewAnimator shadow keeps the shown child apart
 * from the real one and does not wrap an index past the last child to the first, as Android does,
 * so a view added at index 0 of an empty ViewFlipper stays hidden and removals lose the current
 * child. This shadow (registered in robolectric.properties) implements nothing: ViewAnimator's
 * (ViewFlipper's, ViewSwitcher's) own Android code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
