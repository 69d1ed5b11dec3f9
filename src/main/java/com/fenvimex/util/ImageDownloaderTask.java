/*
 * Fetches an image over a URL connection on the calling thread and passes the decoded Bitmap, or
 * the error, to a listener. The call blocks until the download and decode finish. A malformed URL
 * and an I/O failure each go to their own listener method, and the connection is released in every
 * case.
 */
package com.fenvimex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvimex.jlengine.DebugTrace;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloaderTask{
    public void StartDownload(String fileUrl, ImageDownloaderListener listener){
		HttpURLConnection conn = null;
		try {
			URL cDownloadUrl = new URL(fileUrl);
			conn = (HttpURLConnection)cDownloadUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image, so onComplete
			// can receive null.
			Bitmap bmImg = BitmapFactory.decodeStream(is);
			listener.onComplete(bmImg);
		} catch(MalformedURLException e) {
			DebugTrace.Error(e.toString());
			listener.onMalformedURLException(e);
		} catch(IOException e){
			DebugTrace.Error(e.toString());
			listener.onIOException(e);
		} finally {
			// disconnect closes the response stream and releases the connection whatever the outcome.
			if (conn != null) conn.disconnect();
		}
	}
	/**
	 * Callbacks run on the same thread that called StartDownload.
	 */
	public static interface ImageDownloaderListener {
		public void onComplete(Bitmap response);
		public void onMalformedURLException(MalformedURLException e);
		public void onIOException(IOException e);
	}
}
