package com.evsanor.pressreader.android.core.downloading;

import android.app.Service;

/**
 * Common base of the app's services (DownloadService and RadioService).
 */
public abstract class BaseService extends Service {
}
