package com.fenvimex.purchase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ResponseHandler is the central synchronized interface between the
 * billing responses and the PurchaseObserver.
 * 
 * @see Security
 * @see PurchaseObserver
 */
public class ResponseHandler {

  private static final String TAG = "ResponseHandler";

  /**
   * Only one observer exists at a time, and register replaces any earlier one.
   */
  private static PurchaseObserver sPurchaseObserver;

  /**
   * Registers an observer that is called when billing messages are received.
   * 
   * @param observer the observer to register
   */
  public static synchronized void register(PurchaseObserver observer) {
    sPurchaseObserver = observer;
  }

  public static synchronized void unregister(PurchaseObserver observer) {
    sPurchaseObserver = null;
  }

  /**
   * This is called when we receive a response code from Android Market for a
   * CHECK_BILLING_SUPPORTED request.
   * 
   * @param supported is true if billing is supported and false if not.
   */
  public static void checkBillingSupportedResponse(boolean supported) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.onBillingSupported(supported);
    }
  }

  public static void buyPageIntentResponse(PendingIntent pendingIntent,
      Intent intent) {
    // With no observer registered, the buy intent is dropped and only logged.
    if (sPurchaseObserver == null) {
      PurchaseDebugTrace.Log(TAG + " UI is not running");
    } else {
      sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }
  }

  /**
   * Dispatches each transaction of the array and collects its notification id.
   * 
   * @param context the context
   * @param jTransactionsArray the transactions received
   * @param notifyList receives the notification ids of the transactions
   */
  public static void purchaseResponse(final Context context,
      final JSONArray jTransactionsArray, final ArrayList<String> notifyList) {
    // A null array does nothing. Otherwise notifyList must be non-null.
    if (jTransactionsArray != null) {
      int numTransactions = jTransactionsArray.length();
      JSONObject jElement;
      for (int i = 0; i < numTransactions; i++) {
        try {
          jElement = jTransactionsArray.getJSONObject(i);

          // If anything in this element throws, the rest of the element is skipped, including its
          // notification id, and the loop moves on to the next element.
          purchaseResponse(context,
            Security.getTransactionPurchaseState(jElement),
            Security.getTransactionProductId(jElement),
            Security.getTransactionOrderId(jElement),
            Security.getTransactionPurchaseTime(jElement),
            Security.getTransactionDeveloperPayload(jElement));

          final String notifyId = Security.getTransactionNotificationId(jElement);
          if (notifyId != null) {
            notifyList.add(notifyId);
          }
        } catch (final Throwable t) {
          // ignore
        }
      }
    }
  }

  /**
   * Notifies the observer about the state of a single transaction.
   * 
   * @param context the context
   * @param state purchase state of the transaction
   * @param productId identifier of the product
   * @param orderId Android Market order ID of the purchase transaction
   * @param purchaseTime time stamp of the purchase transaction
   * @param developerPayload the developer payload used when the transaction was purchased.
   */
  public static void purchaseResponse(final Context context,
      PurchaseConsts.PurchaseState state, String productId, String orderId,
      long purchaseTime, String developerPayload) {
    try {
      PurchaseDebugTrace.Error("InAppBilling " + TAG + ".purchaseResponse(" + " state:" + state
                      + ", productId:" + productId + ", orderId:" + orderId + ", developerPayload:" + developerPayload);

      // PURCHASED has no dedicated callback. It still reaches the observer through
      // postPurchaseStateChange below.
      if (state == PurchaseConsts.PurchaseState.PURCHASED) {
        // do nothing.
      } else if (state == PurchaseConsts.PurchaseState.CANCELED) {
        // The check and the call share the class lock that register and unregister use, so the
        // observer cannot change between them.
        synchronized (ResponseHandler.class) {
          if (sPurchaseObserver != null) {
            sPurchaseObserver.onPurchaseCanceled(productId);
          }
        }
      } else if (state == PurchaseConsts.PurchaseState.REFUNDED) {
        synchronized (ResponseHandler.class) {
          if (sPurchaseObserver != null) {
            sPurchaseObserver.onPurchaseRefunded(productId);
          }
        }
      } else {
        PurchaseDebugTrace.Error("Fenvimex Unrecognized PurchaseState");
      }

      // This runs for every state, unrecognized ones included. It is posted to the observer's
      // handler, so it arrives after any onPurchaseCanceled or onPurchaseRefunded call made above.
      synchronized (ResponseHandler.class) {
        if (sPurchaseObserver != null) {
          sPurchaseObserver.postPurchaseStateChange(state, productId, purchaseTime, developerPayload);
        }
      }
    } catch (Exception e) {
		// Exceptions from observer callbacks are logged and swallowed, so the caller's loop over
		// transactions keeps going.
		PurchaseDebugTrace.Error("Crash " + e.getClass().getName() + " > " + e.getMessage());
    }
  }

  /**
   * This is called when we receive a response code for a RequestPurchase
   * request that we made. Purchase state changes are received in
   * {@link #purchaseResponse(Context, PurchaseConsts.PurchaseState, String, String, long, String)}.
   * 
   * @param request the RequestPurchase request for which we made a purchase
   * @param responseCode the response code returned in the Intent
   */
  public static void responseCodeReceived(Context context,
      BillingService.RequestPurchase request, PurchaseConsts.ResponseCode responseCode) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }
  }

  public static void responseCodeReceived(Context context,
      BillingService.RestoreTransactions request, PurchaseConsts.ResponseCode responseCode) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    }
  }
}
