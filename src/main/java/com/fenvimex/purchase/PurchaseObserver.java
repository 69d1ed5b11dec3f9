package com.fenvimex.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

/**
 * A {@link PurchaseObserver} receives billing callbacks dispatched through
 * {@link ResponseHandler}.
 *
 * Register or unregister an observer with
 * {@link ResponseHandler#register(PurchaseObserver)} and
 * {@link ResponseHandler#unregister(PurchaseObserver)}.
 */
public abstract class PurchaseObserver {

  private static final String TAG = "PurchaseObserver";

  /**
   * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int). The method
   * is looked up by reflection, so this class still loads on platforms where the method is absent.
   */
  private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
      IntentSender.class, Intent.class, int.class, int.class, int.class };

  private final Activity mActivity;
  private final Handler mHandler;

  private Method mStartIntentSender;
  private Object[] mStartIntentSenderArgs;

  public PurchaseObserver(Activity activity, Handler handler) {
    // A single argument array is reused for every call, so calls to startBuyPageActivity must not
    // overlap.
    mStartIntentSenderArgs = new Object[5];
    mActivity = activity;
    mHandler = handler;
    // This must come after mActivity is assigned, because the lookup uses the activity's runtime
    // class.
    initCompatibilityLayer();
  }

  private void initCompatibilityLayer() {
    try {
      mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
          START_INTENT_SENDER_SIG);
    } catch (SecurityException e) {
      // A null method makes startBuyPageActivity fall back to PendingIntent.send.
      mStartIntentSender = null;
    } catch (NoSuchMethodException e) {
      mStartIntentSender = null;
    }
  }

  /**
   * This is called when a notification indicates that purchase state changed.
   * Examples of purchase state changes are purchase requested, purchase
   * succeeded, purchase refunded, etc.
   *
   * @param purchaseState the new purchase state
   * @param itemId an application-specific product ID identifying the item
   *        purchased
   * @param purchaseTime time stamp of the purchase
   * @param developerPayload the developer payload of the purchase
   */
  public abstract void onPurchaseStateChange(PurchaseConsts.PurchaseState purchaseState,
      String itemId, long purchaseTime, String developerPayload);

  /**
   * This is called when a response to a purchase request is received.
   *
   * @param request the request that the purchase responds to
   * @param responseCode the response code for the request
   */
  public abstract void onRequestPurchaseResponse(
      BillingService.RequestPurchase request, PurchaseConsts.ResponseCode responseCode);

  /**
   * This is called when a response to a restore transactions request is
   * received.
   *
   * @param request the request that the response belongs to
   * @param responseCode the response code for the request
   */
  public abstract void onRestoreTransactionsResponse(
      BillingService.RestoreTransactions request, PurchaseConsts.ResponseCode responseCode);

  /**
   * This is called with the result of a billing support check.
   *
   * @param supported true if billing is supported
   */
  public abstract void onBillingSupported(boolean supported);

  /**
   * This is called when a purchase of the given product was canceled.
   *
   * @param itemId the product ID
   */
  public abstract void onPurchaseCanceled(String itemId);

  /**
   * This is called when a purchase of the given product was refunded.
   *
   * @param itemId the product ID
   */
  public abstract void onPurchaseRefunded(String itemId);

  /**
   * Starts the buy page. Uses the activity's startIntentSender via reflection
   * when it is available, otherwise sends the pending intent directly.
   */
  void startBuyPageActivity(PendingIntent pendingIntent,
                                    Intent intent) {
    if (mStartIntentSender != null) {
      try {
        // This implements the method call:
        // mActivity.startIntentSender(intentSender, intent, 0, 0, 0);
        mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
        mStartIntentSenderArgs[1] = intent;
        // The three zeros are flagsMask, flagsValues and extraFlags.
        mStartIntentSenderArgs[2] = Integer.valueOf(0);
        mStartIntentSenderArgs[3] = Integer.valueOf(0);
        mStartIntentSenderArgs[4] = Integer.valueOf(0);
        // Any failure here is only logged. This branch never falls back to send, so the buy page
        // is simply not shown.
        mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
      } catch (Exception e) {
		PurchaseDebugTrace.Error(TAG + " error starting activity " + e);
      }
    } else {
      try {
        // The intent supplies fill-in data for the pending intent. A canceled pending intent is
        // only logged.
        pendingIntent.send(mActivity, 0 /* code */, intent);
      } catch (PendingIntent.CanceledException e) {
		PurchaseDebugTrace.Error(TAG + " error starting activity " + e);
      }
    }
  }

  /**
   * Posts a purchase state change to the observer on its handler.
   */
  void postPurchaseStateChange(final PurchaseConsts.PurchaseState purchaseState, final String itemId,
      final long purchaseTime, final String developerPayload) {
    PurchaseDebugTrace.Log("BillingService PurchaseObserver.postPurchaseStateChange : " + itemId
        + " devpayload : " + developerPayload);
    // The observer callback runs later on the handler's thread, not on the caller's thread, which
    // is why the arguments are captured as finals.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
      }
    });
  }
}
