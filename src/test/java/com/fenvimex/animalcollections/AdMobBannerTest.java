package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenvimex.admob.AdMobManager;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.junit.Test;

import java.util.Arrays;

/**
 * Banner ad (AdMobManager) from MainActivity, with the engine's Init/update/setMargins played by
 * the test.
 */
public class AdMobBannerTest extends AppTestBase
{
	private static final int SHOW = 0x01;

	/** The banner container that AdMobManager added to mainlayout. */
	private RelativeLayout container()
	{
		final RelativeLayout cMain = (RelativeLayout) m_activity.findViewById(R.id.mainlayout);
		assertEquals(2, cMain.getChildCount());
		return (RelativeLayout) cMain.getChildAt(1);
	}

	/**
	 * Counts the banner's answers from here on, in place of AdMobManager's listener (which does
	 * nothing with them).
	 */
	private static final class AdAnswers implements AdListener
	{
		int m_nReceived;
		int m_nFailed;

		public void onReceiveAd(Ad cAd) { m_nReceived++; }
		public void onFailedToReceiveAd(Ad cAd, AdRequest.ErrorCode eErrorCode) { m_nFailed++; }
		public void onDismissScreen(Ad cAd) {}
		public void onLeaveApplication(Ad cAd) {}
		public void onPresentScreen(Ad cAd) {}
	}

	private AdAnswers listen()
	{
		final AdAnswers cAnswers = new AdAnswers();
		((AdView) container().getChildAt(0)).setAdListener(cAnswers);
		return cAnswers;
	}

	/** Expects the given alignment rules set (and none of the others), and the margins l, t, r, b. */
	private void assertLayout(int[] anRules, int l, int t, int r, int b)
	{
		final RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) container().getLayoutParams();
		final int[] anAll = { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_IN_PARENT };
		for (int nRule : anAll)
		{
			final boolean bWanted = Arrays.stream(anRules).anyMatch(n -> n == nRule);
			assertEquals("rule " + nRule, bWanted, cParams.getRules()[nRule] != 0);
		}
		assertEquals(Arrays.asList(l, t, r, b), Arrays.asList(cParams.leftMargin, cParams.topMargin, cParams.rightMargin, cParams.bottomMargin));
	}

	@Test
	public void showBitShowsBannerThatReceivesAnAdAndClearingHidesIt()
	{
		AdMobManager.setMargins(8, 5);
		AdMobManager.update(1f / 60, SHOW);
		final AdAnswers cAnswers = listen();
		AdMobManager.update(1f / 60, SHOW);
		idle();
		assertEquals(View.VISIBLE, container().getVisibility());
		assertLayout(new int[] { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP }, 5, 8, 0, 0);
		assertEquals(1, cAnswers.m_nReceived);
		assertEquals(0, cAnswers.m_nFailed);

		AdMobManager.update(1f / 60, 0);
		idle();
		assertEquals(View.GONE, container().getVisibility());
	}

	@Test
	public void stateBitsGiveAlignmentAndMarginsOnTheAlignedEdgesOnly()
	{
		AdMobManager.setMargins(10, 20);
		// bottom (2) and right (2)
		AdMobManager.update(0, 0x15);
		assertLayout(new int[] { RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM }, 0, 0, 20, 10);
		// centred on both axes: no margins
		AdMobManager.update(0, 0x0B);
		assertLayout(new int[] { RelativeLayout.CENTER_IN_PARENT }, 0, 0, 0, 0);
		// alignment value 3 on both axes: no rule and no margin
		AdMobManager.update(0, 0x1F);
		assertLayout(new int[] {}, 0, 0, 0, 0);
		// a margin change while shown is applied on the next frame
		AdMobManager.setMargins(3, 4);
		AdMobManager.update(0, 0x01);
		assertLayout(new int[] { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP }, 4, 3, 0, 0);
	}

	@Test
	public void reloadCountdownRunsOnShownFramesAndRequestsOnlyWhenBelowZero()
	{
		AdMobManager.update(0, SHOW);
		final AdAnswers cAnswers = listen();
		idle();
		assertEquals(1, cAnswers.m_nReceived);
		// 30 units of time bring the countdown to exactly 0, which is not yet due
		AdMobManager.update(15, SHOW);
		AdMobManager.update(15, SHOW);
		AdMobManager.update(0, SHOW);
		idle();
		assertEquals(1, cAnswers.m_nReceived);
		// hidden frames do not count down
		AdMobManager.update(100, 0);
		AdMobManager.update(100, 0);
		AdMobManager.update(0, SHOW);
		idle();
		assertEquals(1, cAnswers.m_nReceived);
		AdMobManager.update(0.5f, SHOW);
		AdMobManager.update(0, SHOW);
		idle();
		assertEquals(2, cAnswers.m_nReceived);
	}

	/** Runs one update on a thread of its own, as the engine's game thread does. */
	private static void updateFromGameThread(float fStep, int nState) throws InterruptedException
	{
		final Thread cThread = new Thread(() -> AdMobManager.update(fStep, nState));
		cThread.start();
		cThread.join();
	}

	@Test
	public void hiddenUnchangedFramesPostNothing() throws InterruptedException
	{
		updateFromGameThread(1, SHOW);
		idle();
		updateFromGameThread(1, 0);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		idle();
		assertEquals(View.GONE, container().getVisibility());
		updateFromGameThread(1, 0);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		// a steady shown frame still posts, for the countdown
		updateFromGameThread(1, SHOW);
		idle();
		updateFromGameThread(1, SHOW);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
