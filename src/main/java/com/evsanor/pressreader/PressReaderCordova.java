package com.evsanor.pressreader;

import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.Main;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class PressReaderCordova extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getContext();
        Intent mainActivity = new Intent(context, Main.class);
        context.startActivity(mainActivity);
        callbackContext.success();
        return true;
    }
}
