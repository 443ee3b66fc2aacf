package com.evsanor.pressreader.android.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that the navigation drawer finishes after it has started another screen, so
 * the marked screen does not stay on the back stack. Read at run time with isAnnotationPresent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DrawerCloseOnLeave {
}
