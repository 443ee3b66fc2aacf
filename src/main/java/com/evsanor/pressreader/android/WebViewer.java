/*
 * Shows web content in an activity, taking it from a URL extra, an inline content extra or an
 * internal resource id, and checking them in that order. A WebViewerLayout listener drives the
 * progress bar. The bar turns indeterminate when a page starts, becomes determinate as progress
 * arrives, and is hidden at 100 or when the page finishes, which also sets the title. The menu
 * offers "open external" only when a URL extra was given, and that item opens whatever URL the
 * layout currently reports.
 */
package com.evsanor.pressreader.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.view.WebViewerLayout;

public class WebViewer extends BaseActivity {

	
    /**
     * These are the intent extra keys that callers use to launch this activity.
     */
    public static final String EXTRA_URL = "WEB_URL";
    public static final String EXTRA_WEB_CONTENT = "WEB_CONTENT";
    public static final String EXTRA_RESOURCE_ID = "WEB_RESOURCE_ID";
    public static final String EXTRA_TITLE_ID = "WEB_TITLE_ID";
    
    private WebViewerLayout webViewerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.web_viewer);
        
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

        webViewerLayout = (WebViewerLayout) findViewById(R.id.webview);
        webViewerLayout.listener = new WebViewerLayout.Listener() {
            @Override
            public void onProgressChanged(int progress) {
                // onPageStarted makes the bar indeterminate, so the first progress report switches
                // it back before a value is set.
                if(progressBar.isIndeterminate())
                    progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
                // 100 is full progress, so the bar is hidden here even if onPageFinished has not
                // yet run.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPageStarted() {
                  progressBar.setVisibility(View.VISIBLE);
                  progressBar.setIndeterminate(true);
            }
            @Override
            public void onPageFinished(String title) {
                setTitle(title);
                progressBar.setVisibility(View.GONE);
            }
        };

        String url = getIntent().getStringExtra(EXTRA_URL);
        String content = getIntent().getStringExtra(EXTRA_WEB_CONTENT);
        // A value of 0 means no title resource, and the launch-time title step is skipped.
        final int titleResourceId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
        
        if (titleResourceId != 0) {
        	// The title string is formatted with the app name as its argument.
        	final String title = getString(titleResourceId, getString(R.string.app_name));
        	if (title != null) {
        		setTitle(title);        		
        	}
        }
    	
        // A URL wins over inline content. If both are empty, the resource id is used, and it
        // defaults to 0 when that extra is absent.
        if(!TextUtils.isEmpty(url)) {
        	webViewerLayout.loadExternalResource(url);
        	getSupportActionBar().setHomeButtonEnabled(true);
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	
        } else if(!TextUtils.isEmpty(content)) {
        	webViewerLayout.loadContent(content);
        	getSupportActionBar().setHomeButtonEnabled(true);
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	
        } else {
        	final int id = getIntent().getIntExtra(EXTRA_RESOURCE_ID, 0);
        	webViewerLayout.loadInternalResource(id);
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.web_viewer, menu);
    	// Visibility depends on the launch URL extra, not on the page currently shown.
    	menu.findItem(R.id.menu_open_external).setVisible(!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_URL)));
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;

        } else if (item.getItemId() == R.id.menu_open_external) {
        	// With an empty current URL, the item is not consumed here and is passed to the
        	// superclass.
        	if(!TextUtils.isEmpty(webViewerLayout.getUrl())) {
        		try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW); 
					browserIntent.setData(Uri.parse(webViewerLayout.getUrl())); 
					startActivity(browserIntent);
        		} catch(ActivityNotFoundException exc) {
        			return true;
        		}
        		return true;
        	}
        }
        return super.onOptionsItemSelected(item);
    }
     
}
