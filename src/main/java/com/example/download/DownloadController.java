/*
 * Turns a download request into a DownloadManager job. The URL becomes the request URI, and the
 * user agent and MIME type are added only when they are non-empty. The file is saved in the public
 * Downloads folder under a name guessed from the URL, content disposition and MIME type. A
 * notification shows while it runs and after it completes.
 */
package com.example.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * Hands downloads to the system's DownloadManager.
 */
public class DownloadController {
	private static DownloadController instance;

	/**
	 * Synchronized, so two threads calling at once cannot each create their own instance; the
	 * first caller creates it and later callers get that same object.
	 */
	public static synchronized DownloadController getInstance() {
		if (instance == null) {
			instance = new DownloadController();
		}
		return instance;
	}

	public void doDownloadStart(Context context, String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		if (!TextUtils.isEmpty(userAgent)) {
			request.addRequestHeader("User-Agent", userAgent);
		}
		if (!TextUtils.isEmpty(mimetype)) {
			request.setMimeType(mimetype);
		}
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				URLUtil.guessFileName(url, contentDisposition, mimetype));
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
