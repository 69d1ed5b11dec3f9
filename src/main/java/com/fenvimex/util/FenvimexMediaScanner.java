/*
 * Asks the platform media scanner to index one file. ScanFile creates a fresh client and
 * connection for each file and stores the path, MIME type and connection on the client. It sets
 * these before calling connect, so they are in place when the connected callback runs. The scan is
 * requested from that callback, and the completion callback disconnects, so each instance is used
 * once.
 */
package com.fenvimex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.fenvimex.jlengine.DebugTrace;

public class FenvimexMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
    static public void ScanFile(String file,String mimeType, Context context){
    	FenvimexMediaScanner cScanner = new FenvimexMediaScanner();
    	// A null mimeType lets the scanner infer the type from the file extension.
    	MediaScannerConnection mediaScan = new MediaScannerConnection(context, cScanner);
        cScanner.m_szFile = file;
        cScanner.m_szMimeType = mimeType;
        cScanner.m_cConnection = mediaScan;
        mediaScan.connect();
    }
    @Override
    public void onMediaScannerConnected() {
        DebugTrace.Log("FenvimexMediaScanner : Media connected. Going to scan "+m_szFile);
        m_cConnection.scanFile(m_szFile,m_szMimeType);
        // The file and type are cleared after one request, so each instance scans exactly one file.
        // The connection stays until the scan completes.
        m_szFile = null;
        m_szMimeType = null;
    }
    
	@Override
	public void onScanCompleted(String path, Uri uri) {
		DebugTrace.Log("FenvimexMediaScanner : Scanned " + path + ": -> uri=" + uri);
		// Disconnecting here releases the scanner service once this file's scan is done.
		m_cConnection.disconnect();
		m_cConnection = null;
	}

	private MediaScannerConnection m_cConnection;
	private String m_szFile;
	private String m_szMimeType;
}
