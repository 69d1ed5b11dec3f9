/*
 * Stand-in for the device's media provider (authority "media"), which MediaScannerConnection asks
 * to scan a file. It records each scanned file that exists and gives it a content Uri; a missing
 * file gets none. Register it with Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaProviderStandIn extends ContentProvider
{
	private final List<String> m_astrScanned = new CopyOnWriteArrayList<String>();

	/** The paths scanned so far, in order. */
	public List<String> getScanned()
	{
		return m_astrScanned;
	}

	@Override
	public Bundle call(String strMethod, String strArg, Bundle cExtras)
	{
		final Bundle cOut = new Bundle();
		if ("scan_file".equals(strMethod) && strArg != null && new File(strArg).isFile()) {
			m_astrScanned.add(strArg);
			cOut.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + m_astrScanned.size()));
		}
		return cOut;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri cUri, String[] astrProjection, String strSelection, String[] astrArgs, String strSortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri cUri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri cUri, ContentValues cValues)
	{
		return null;
	}

	@Override
	public int delete(Uri cUri, String strSelection, String[] astrArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri cUri, ContentValues cValues, String strSelection, String[] astrArgs)
	{
		return 0;
	}
}
