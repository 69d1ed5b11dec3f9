/*
 * Runs on a thread started by showPromo: downloads a text resource, reads its first line as a page
 * URL and its second and third lines as "key=date" start and end times, and shows that page only
 * when the URL is not the one stored as blocked and the current time lies in the window. The page
 * is loaded into a custom web view that is polled until loaded, then shown or dismissed.
 * m_strInitialUrl is set by run and later read by close, so "don't show again" can only record a
 * URL after run has accepted one.
 */
package com.fenvimex.animalcollections;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.fenvimex.jlengine.JLEJavaScriptInterface;
import com.fenvimex.jlengine.JLESystem;
import com.fenvimex.jlengine.JLEWebView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Downloads a three-line promo description and, if its URL is not blocked and the current time
 * falls inside its start/end window, shows it in a custom web view whose script interface is
 * "FenvimexJS".
 */
public final class BeePromo extends JLEJavaScriptInterface implements Runnable
{
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Only the starting capacity of the download buffer; the read loop keeps appending until end
	 * of stream, so larger resources are still read whole.
	 */
	private static final int DOWNLOAD_SIZE = 200 * 1024;
	private static final long WAIT_INTERVAL = 1000;
	/**
	 * Ten polls of one second each, so a page gets about ten seconds to finish loading.
	 */
	private static final long MAX_WAIT_TIME = 10 * WAIT_INTERVAL;

	/**
	 * Zero-based line indexes into the downloaded text; any lines after the third are ignored.
	 */
	private static final int TEXT_INDEX_URL = 0;
	private static final int TEXT_INDEX_START_TIME = 1;
	private static final int TEXT_INDEX_END_TIME = 2;

	private static final String TIME_FORMAT = "dd MMM yyyy HH:mm:ss";
	/**
	 * Locale.US keeps month abbreviations in English whatever the device locale is; HH means a
	 * 24-hour clock.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(TIME_FORMAT, Locale.US);

	private static final String PREFS_NAME = "BeePromo";
	private static final String PREFS_KEY_BLOCKED_URL = "blockedUrl";

	/**
	 * Set in run before the dates are checked, so it can hold a URL even when the window check
	 * then fails.
	 */
	private String m_strInitialUrl;
	private final String m_strResource;
	private final int m_nWebViewWidth;
	private final int m_nWebViewHeight;

	private BeePromo(String strResource, int nWebViewWidth, int nWebViewHeight)
	{
		m_strResource = strResource;
		m_nWebViewWidth = nWebViewWidth;
		m_nWebViewHeight = nWebViewHeight;
	}

	@Override
	public String getCustomInterfaceName()
	{
		return "FenvimexJS";
	}

	/**
	 * Returns at once; each call starts its own thread, so two calls can run two downloads at the
	 * same time.
	 */
	public static void showPromo(String strResource, int nWebViewWidth, int nWebViewHeight)
	{
		new Thread(new BeePromo(strResource, nWebViewWidth, nWebViewHeight)).start();
	}

	@Override
	public void run()
	{
		try
		{
			if (null != m_strResource)
			{
				byte[] data = downloadFromUrl(m_strResource);
				if (null != data)
				{
					// A line ending of "\r\n" leaves a trailing "\r" on each line; trim removes it
					// from the URL, and DateFormat.parse ignores text after the date.
					final String[] astrTexts = new String(data).trim().split("\n");
					// At least three lines are needed, because the end time is at index 2.
					if (null != astrTexts && TEXT_INDEX_END_TIME + 1 <= astrTexts.length)
					{
						String strInitialUrl = astrTexts[TEXT_INDEX_URL].trim();
						if (0 < strInitialUrl.length() && !isBlockedUrl(strInitialUrl))
						{
							m_strInitialUrl = strInitialUrl;
							Date cStartDate = getDate(astrTexts[TEXT_INDEX_START_TIME]);
							Date cEndDate = getDate(astrTexts[TEXT_INDEX_END_TIME]);
							if (null != cStartDate && null != cEndDate)
							{
								Date cCurrentDate = new Date();
								// All bounds are inclusive: start equal to end is allowed, and a
								// current time equal to either bound still shows the promo.
								if (!cStartDate.after(cEndDate) &&
									!cCurrentDate.before(cStartDate) &&
									!cCurrentDate.after(cEndDate))
								{
									showPromoWebView();
								}
							}
						}
					}
				}
			}
		}
		catch(Throwable e) {}
	}

	private void showPromoWebView()
	{
		// The returned id is what later polling, showing and dismissing refer to.
		int nWebViewId = JLEWebView.getInstance().showCustomWebView(
			m_strInitialUrl, 0, 0, m_nWebViewWidth, m_nWebViewHeight, true, Color.BLACK, false, this);
		// If loading does not finish within MAX_WAIT_TIME, the created view is dismissed unshown.
		for(long lWaitTime = MAX_WAIT_TIME; 0 < lWaitTime; lWaitTime -= WAIT_INTERVAL)
		{
			// Sleeps before each check, so the first load check comes after one second; an
			// interrupt only shortens that wait.
			try {Thread.sleep(WAIT_INTERVAL);} catch(Throwable e) {}
			if(JLEWebView.getInstance().isCustomWebViewFinishedLoading(nWebViewId))
			{
				JLEWebView.getInstance().showCustomWebView(nWebViewId);
				return;
			}
		}
		JLEWebView.getInstance().dismissWebView(nWebViewId);
	}

	/**
	 * Only one blocked URL is kept, so blocking a new promo overwrites the old entry and lets the
	 * old one show again.
	 */
	public void close(boolean bDontShowAgain)
	{
		try
		{
			JLEWebView.getInstance().dismissCurrentWebView();

			if(bDontShowAgain && null != m_strInitialUrl)
			{
				SharedPreferences cSharedPreferences = JLESystem.GetInstance().getMainActivity().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
				SharedPreferences.Editor cEditor = cSharedPreferences.edit();
				// commit writes synchronously, so isBlockedUrl on a later run sees the value.
				cEditor.putString(PREFS_KEY_BLOCKED_URL, m_strInitialUrl).commit();
			}
		}
		catch(Throwable e) {}
	}

	/**
	 * Always dismisses the current web view first; a null or blank URL stops there and opens
	 * nothing.
	 */
	public void openUrl(String strUrl)
	{
		try
		{
			JLEWebView.getInstance().dismissCurrentWebView();
			if(null != strUrl)
			{
				strUrl = strUrl.trim();
				if(0 < strUrl.length())
				{
					final String prefix = "NEW_INTENT;";
					if(strUrl.startsWith(prefix))
					{
						// startsWith has already guaranteed the length, so the substring cannot
						// fail; "NEW_INTENT;x" becomes "x".
						try { strUrl = strUrl.substring(prefix.length());} catch(Throwable e) {}
					}
					JLEWebView.getInstance().showBasicWebView(strUrl, m_nWebViewWidth, m_nWebViewHeight);
				}
			}
		}
		catch(Throwable e) {}
	}

	/**
	 * Returns the whole body, or null on any failure such as a bad URL or a network error; both
	 * streams are closed in every case.
	 */
	private static byte[] downloadFromUrl(String strUrl)
	{
		InputStream cis = null;
		BufferedInputStream cbis = null;
		try
		{
			URL cUrl = new URL(strUrl);
			URLConnection cUrlConnection = cUrl.openConnection();
			cis = cUrlConnection.getInputStream();
			cbis = new BufferedInputStream(cis);
			ByteArrayBuffer cbaf = new ByteArrayBuffer(DOWNLOAD_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = -1;
			while((bytesRead = cbis.read(buffer)) != -1)
			{
				cbaf.append(buffer, 0, bytesRead);
			}
			return cbaf.toByteArray();
		}
		catch(Throwable e) {}
		finally
		{
			if(null != cbis) {try{cbis.close();} catch(Throwable e) {}}
			if(null != cis) {try{cis.close();} catch(Throwable e) {}}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive string match; if the preferences cannot be read, the URL counts as not
	 * blocked.
	 */
	private static boolean isBlockedUrl(String strUrl)
	{
		String strBlockedUrl = null;
		try
		{
			SharedPreferences cSharedPreferences = JLESystem.GetInstance().getMainActivity().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
			strBlockedUrl = cSharedPreferences.getString(PREFS_KEY_BLOCKED_URL, null);
		}
		catch(Throwable e) {}
		return ((null != strBlockedUrl) ? strUrl.equals(strBlockedUrl) : false);
	}

	/**
	 * Takes the text after the first '=': a line without '=' gives null, and so does "start=",
	 * because split drops trailing empty parts; a parse failure also gives null.
	 */
	private static Date getDate(String strText)
	{
		Date date = null;
		String[] astrTexts = strText.split("=");
		if(null != astrTexts && 2 <= astrTexts.length)
		{
			try{date = DATE_FORMAT.parse(astrTexts[1]);} catch(Throwable e) {}
		}
		return date;
	}
}
