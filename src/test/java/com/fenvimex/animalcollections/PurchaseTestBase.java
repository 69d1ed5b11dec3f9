package com.fenvimex.animalcollections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvimex.purchase.BillingService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MarketBillingServiceStandIn;

/**
 * Starts the app with the market the engine names (system property engine.market) and the
 * market billing stand-in bound; plays Android's part in starting services and activities.
 */
public abstract class PurchaseTestBase extends AppTestBase
{
	private int m_nStartId = 0;
	private Intent m_cLastStarted;

	/** The engine's market: 1 Google, 2 GFan, 3 Renren. */
	protected abstract int market();

	@Override
	protected void beforeStart() throws Exception
	{
		System.setProperty("engine.market", Integer.toString(market()));
		MarketBillingServiceStandIn.install(RuntimeEnvironment.getApplication());
	}

	@After
	public final void clearEngineProperties()
	{
		System.clearProperty("engine.market");
		System.clearProperty("engine.pass");
	}

	/** Starts the BillingService commands the receiver asked for, as Android would. */
	protected void runStartedServices()
	{
		idle();
		Intent cIntent;
		while ((cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (cIntent.getComponent() != null && BillingService.class.getName().equals(cIntent.getComponent().getClassName())) {
				Robolectric.buildService(BillingService.class, cIntent).create().startCommand(0, ++m_nStartId);
			}
			idle();
		}
	}

	/** Starts the activity the caller started, as Android would, to resumed. */
	protected <T extends Activity> T startNext(Activity cCaller, Class<T> cClass)
	{
		final Intent cIntent = shadowOf(cCaller).getNextStartedActivity();
		m_cLastStarted = cIntent;
		if (cIntent == null || !cClass.getName().equals(cIntent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cClass.getName() + " to start, got " + cIntent);
		}
		final ActivityController<T> cController = Robolectric.buildActivity(cClass, cIntent).setup();
		idle();
		return cController.get();
	}

	/** Hands the finished activity's result to the caller that started it last, as Android would. */
	protected void returnResult(Activity cCaller, Activity cFinished)
	{
		shadowOf(cCaller).receiveResult(m_cLastStarted, shadowOf(cFinished).getResultCode(), shadowOf(cFinished).getResultIntent());
		idle();
	}
}
