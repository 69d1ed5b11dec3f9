/*
 * Stand-in for the Localytics SDK's com.localytics.android.LocalyticsSession (an analytics service
 * that cannot be had here). While the session is open, tagged events are kept in the content file,
 * one JSON object a line: the event name under "n", the attributes, and the data type under "dt"
 * when one is given. upload() runs on a background thread: each stored event goes through the
 * supplier's prepareLogEvent (one it cannot rewrite goes as it was tagged), the batch is posted as
 * a JSON array to the URL, and the events the server took (a 2xx answer) are removed from the file.
 */
package com.localytics.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LocalyticsSession
{
	private static final String KEY_EVENT_NAME = "n";
	private static final String KEY_DATA_TYPE = "dt";

	/** Guards the content files. */
	private static final Object s_cFileLock = new Object();
	/** One upload at a time, in the order asked. */
	private static final ExecutorService s_cUploader = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			final Thread cThread = new Thread(r, "localytics-upload");
			cThread.setDaemon(true);
			return cThread;
		}
	});

	private final LocalyticsDataSupplier m_cDataSupplier;
	private final String m_strUrl;
	private final File m_cContentFile;
	private boolean m_bOpen = false;

	public LocalyticsSession(Context cContext, String strAppKey, LocalyticsDataSupplier cDataSupplier,
			String strUrl, String strContentFileName)
	{
		m_cDataSupplier = cDataSupplier;
		m_strUrl = strUrl;
		m_cContentFile = new File(cContext.getFilesDir(), strContentFileName);
	}

	public void open()
	{
		m_bOpen = true;
	}

	public void close()
	{
		m_bOpen = false;
	}

	/** Keeps the event in the content file; does nothing while the session is closed. */
	public void tagEvent(String strEvent, Map<String, String> cAttributes, String strDataType)
	{
		if (!m_bOpen)
		{
			return;
		}
		try
		{
			final JSONObject cEvent = new JSONObject();
			cEvent.put(KEY_EVENT_NAME, strEvent);
			for (Map.Entry<String, String> cEntry : cAttributes.entrySet())
			{
				cEvent.put(cEntry.getKey(), cEntry.getValue());
			}
			if (strDataType != null)
			{
				cEvent.put(KEY_DATA_TYPE, strDataType);
			}
			synchronized (s_cFileLock)
			{
				try (Writer cWriter = new OutputStreamWriter(new FileOutputStream(m_cContentFile, true), StandardCharsets.UTF_8))
				{
					cWriter.write(cEvent.toString() + "\n");
				}
			}
		}
		catch (JSONException | IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void upload()
	{
		s_cUploader.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					uploadStored();
				}
				catch (IOException | JSONException e)
				{
					// Kept in the file for the next upload.
				}
			}
		});
	}

	private void uploadStored() throws IOException, JSONException
	{
		final List<String> lStored = readStored();
		if (lStored.isEmpty())
		{
			return;
		}
		final JSONArray cBatch = new JSONArray();
		for (String strStored : lStored)
		{
			JSONObject cRecord;
			try
			{
				cRecord = m_cDataSupplier.prepareLogEvent(new JSONObject(strStored));
			}
			catch (JSONException e)
			{
				cRecord = new JSONObject(strStored);
			}
			cBatch.put(cRecord);
		}
		final HttpURLConnection cConnection = (HttpURLConnection) new URL(m_strUrl).openConnection();
		try
		{
			cConnection.setDoOutput(true);
			cConnection.setRequestMethod("POST");
			cConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream cOut = cConnection.getOutputStream())
			{
				cOut.write(cBatch.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (cConnection.getResponseCode() / 100 != 2)
			{
				return;
			}
		}
		finally
		{
			cConnection.disconnect();
		}
		removeStored(lStored.size());
	}

	private List<String> readStored() throws IOException
	{
		final List<String> lStored = new ArrayList<String>();
		synchronized (s_cFileLock)
		{
			if (!m_cContentFile.exists())
			{
				return lStored;
			}
			try (BufferedReader cReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_cContentFile), StandardCharsets.UTF_8)))
			{
				for (String strLine = cReader.readLine(); strLine != null; strLine = cReader.readLine())
				{
					if (strLine.length() > 0)
					{
						lStored.add(strLine);
					}
				}
			}
		}
		return lStored;
	}

	/** Removes the first nCount events, keeping those tagged while the upload ran. */
	private void removeStored(int nCount) throws IOException
	{
		synchronized (s_cFileLock)
		{
			final List<String> lStored = readStored();
			try (Writer cWriter = new OutputStreamWriter(new FileOutputStream(m_cContentFile, false), StandardCharsets.UTF_8))
			{
				for (String strLine : lStored.subList(Math.min(nCount, lStored.size()), lStored.size()))
				{
					cWriter.write(strLine + "\n");
				}
			}
		}
	}
}
