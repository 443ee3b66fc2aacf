/*
 * A plain ListActivity base whose only change is getResources, which returns the application-wide
 * Resources held by GApp.sInstance instead of the activity's own.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.res.Resources;
import android.os.Bundle;

@SuppressLint("Registered")
public class BaseListActivity extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses the application's single Resources instance.
     */
    @Override
    public Resources getResources()
    {
        Resources res = GApp.sInstance.getResources();
        return res;
    }
}
