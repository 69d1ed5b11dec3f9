/*
 * Stand-in for the old AdMob SDK's com.google.ads.AdView (an ad service that cannot be had here):
 * a View of the ad size that shows a plain placeholder. loadAd answers on the main thread:
 * onReceiveAd (and the placeholder turns to the "ad" colour) when there is a unit id,
 * onFailedToReceiveAd otherwise. destroy drops the answers still pending.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad
{
	private static final int COLOR_EMPTY = Color.DKGRAY;
	private static final int COLOR_AD = Color.rgb(0xff, 0xa0, 0x00);

	private final AdSize m_cAdSize;
	private final String m_strAdUnitId;
	private final Handler m_cHandler = new Handler(Looper.getMainLooper());
	private AdListener m_cAdListener;

	public AdView(Activity cActivity, AdSize cAdSize, String strAdUnitId)
	{
		super(cActivity);
		m_cAdSize = cAdSize;
		m_strAdUnitId = strAdUnitId;
		setBackgroundColor(COLOR_EMPTY);
	}

	public void setAdListener(AdListener cAdListener)
	{
		m_cAdListener = cAdListener;
	}

	public void loadAd(AdRequest cAdRequest)
	{
		m_cHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean bReceived = m_strAdUnitId != null && m_strAdUnitId.length() > 0;
				if (bReceived)
				{
					setBackgroundColor(COLOR_AD);
				}
				if (m_cAdListener == null)
				{
					return;
				}
				if (bReceived)
				{
					m_cAdListener.onReceiveAd(AdView.this);
				}
				else
				{
					m_cAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
				}
			}
		});
	}

	/** Releases the view: answers still pending are dropped. */
	public void destroy()
	{
		m_cHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onMeasure(int nWidthSpec, int nHeightSpec)
	{
		final float fDensity = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (m_cAdSize.m_nWidth * fDensity), (int) (m_cAdSize.m_nHeight * fDensity));
	}
}
