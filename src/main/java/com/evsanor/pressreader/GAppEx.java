package com.evsanor.pressreader;

import com.evsanor.pressreader.android.GApp;

/**
 * Entry point for application, subclass of GApp.
 */
public class GAppEx extends GApp {

}
