package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Hashtable;

/**
 * Base of the app's activities that asks for runtime permissions. Results of any request code,
 * including requests made directly through requestPermissions, are handed to onPermissionsResult
 * as permission name to grant result.
 */
public class PermissionActivity extends AppCompatActivity {

	private static final String PREF_PERMISSIONS = "permissions";
	private static final int REQUEST_PERMISSION = 1200;

	/**
	 * Always true below Android M, where permissions are granted at install time.
	 */
	public static boolean hasPermission(String permission) {
		return GApp.sInstance.hasPermission(permission);
	}

	/**
	 * True once the permission was requested from the user, in this or an earlier run.
	 */
	public static boolean isPermissionAsked(String permission) {
		return getPreferences().getBoolean(permission, false);
	}

	/**
	 * Shows the system prompt for a permission that is not granted yet. Returns true when the
	 * prompt was shown, so the caller waits for onPermissionsResult.
	 */
	public boolean askPermission(String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(permission)) {
			return false;
		}
		getPreferences().edit().putBoolean(permission, true).apply();
		ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Hashtable<String, Integer> result = new Hashtable<>();
		for (int i = 0; i < permissions.length; i++) {
			// A cancelled prompt may give fewer results than permissions; those count as denied.
			result.put(permissions[i], i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED);
		}
		onPermissionsResult(result);
	}

	/**
	 * Hook for subclasses: the permissions of the finished request with their grant results.
	 */
	protected void onPermissionsResult(Hashtable<String, Integer> permissions) {
	}

	private static SharedPreferences getPreferences() {
		return GApp.sInstance.getSharedPreferences(PREF_PERMISSIONS, Context.MODE_PRIVATE);
	}
}
