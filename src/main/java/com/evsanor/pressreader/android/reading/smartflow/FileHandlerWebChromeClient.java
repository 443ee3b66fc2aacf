/*
 * Bridges WebView file inputs to the system picker. Each request stores the page's callback and
 * starts a chooser from the host activity under one request code, and the host must forward its
 * onActivityResult here to deliver the pick. The openFileChooser overloads fill a single-Uri slot
 * through openFileInput, while onShowFileChooser fills a Uri-array slot. A new request on either
 * slot first answers its older callback with null.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evsanor.pressreader.android.R;

public class FileHandlerWebChromeClient extends WebChromeClient
{
	/**
	 * Shared by both picker paths; onActivityResult ignores results that carry any other request
	 * code.
	 */
	private static final int SF_PICK_IMAGE = 1985;

	private final Activity mActivity;

	/**
	 * When both slots are pending, onActivityResult answers this single-Uri callback first.
	 */
	private ValueCallback<Uri> mFileUploadCallbackFirst;
	private ValueCallback<Uri[]> mFileUploadCallbackSecond;

	public FileHandlerWebChromeClient( Activity activity ) {
		mActivity = activity;
	}

	@SuppressWarnings("unused")
	public void openFileChooser( ValueCallback<Uri> uploadFile ) {
		// The first two overloads title the chooser with the gallery string; the third uses its
		// capture argument as the chooser title.
		openFileInput( uploadFile, "image/*", mActivity.getString( R.string.select_from_gallery ) );
	}

	@SuppressWarnings("unused")
	public void openFileChooser( ValueCallback<Uri> uploadFile, String acceptType ) {
		openFileInput( uploadFile, acceptType, mActivity.getString( R.string.select_from_gallery ) );
	}

	@SuppressWarnings("unused")
	public void openFileChooser( ValueCallback<Uri> uploadFile, String acceptType, String capture ) {
		openFileInput( uploadFile, acceptType, capture );
	}

	protected void openFileInput( ValueCallback<Uri> uploadFile, String acceptType, String capture ) {
		if ( mFileUploadCallbackFirst != null ) {
			mFileUploadCallbackFirst.onReceiveValue( null );
		}
		mFileUploadCallbackFirst = uploadFile;

		Intent i = new Intent( Intent.ACTION_GET_CONTENT );
		i.addCategory( Intent.CATEGORY_OPENABLE );
		i.setType( acceptType );

		if ( null == mActivity || mActivity.isFinishing() ) return;
		mActivity.startActivityForResult( Intent.createChooser( i, capture ), SF_PICK_IMAGE );
	}


	@SuppressLint( "NewApi" )
	@Override
	public boolean onShowFileChooser(
			WebView webView, ValueCallback<Uri[]> filePathCallback,
			final WebChromeClient.FileChooserParams fileChooserParams ) {

		if ( mFileUploadCallbackSecond != null ) {
			mFileUploadCallbackSecond.onReceiveValue( null );
		}
		mFileUploadCallbackSecond = filePathCallback;

		if ( null == mActivity || mActivity.isFinishing() ) return true;
		mActivity.startActivityForResult( fileChooserParams.createIntent(), SF_PICK_IMAGE );

		// Returning true keeps the callback here, to be answered later from onActivityResult.
		return true;
	}

	@SuppressLint( "NewApi" )
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		if ( requestCode == SF_PICK_IMAGE ) {
			if ( resultCode == Activity.RESULT_OK ) {
				if ( intent != null ) {
					if ( mFileUploadCallbackFirst != null ) {
						mFileUploadCallbackFirst.onReceiveValue( intent.getData() );
						mFileUploadCallbackFirst = null;
					}
					else if ( mFileUploadCallbackSecond != null ) {
						// parseResult converts the result intent to a Uri array; exceptions are
						// only logged, and finally clears the slot either way.
						try {
							mFileUploadCallbackSecond.onReceiveValue(
									WebChromeClient.FileChooserParams.parseResult( resultCode, intent ) );
						}
						catch ( Exception ex ) {
							ex.printStackTrace();
						}
						finally {
							mFileUploadCallbackSecond = null;
						}
					}
				}
			} else {
				// A cancelled pick answers the pending callback with null so the page can request
				// again.
				if ( mFileUploadCallbackFirst != null ) {
					mFileUploadCallbackFirst.onReceiveValue( null );
					mFileUploadCallbackFirst = null;
				}
				else if ( mFileUploadCallbackSecond != null ) {
					mFileUploadCallbackSecond.onReceiveValue( null );
					mFileUploadCallbackSecond = null;
				}
			}
		}
	}
}
