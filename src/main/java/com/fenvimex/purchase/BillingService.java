package com.fenvimex.purchase;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the market billing service: binds it by its intent, sends the requests and hands the
 * replies to ResponseHandler. GoogleMarketPurchase makes one with setContext; the system starts
 * it for the broadcasts BillingReceiver forwards. A failed bind or a null binder means billing is
 * unavailable.
 */
public class BillingService extends Service implements ServiceConnection {
  private static final String TAG = "BillingService";

  /**
   * The bound market service; null while unbound.
   */
  private static IMarketBillingService s_cService = null;

  /**
   * Requests waiting for the bind.
   */
  private static final LinkedList<BillingRequest> s_cPendingRequests = new LinkedList<BillingRequest>();

  /**
   * Requests sent, by the id the market gave them, until their RESPONSE_CODE broadcast.
   */
  private static final HashMap<Long, BillingRequest> s_cSentRequests = new HashMap<Long, BillingRequest>();

  private static final SecureRandom s_cRandom = new SecureRandom();

  abstract class BillingRequest {
    private final int m_nStartId;
    protected long m_nRequestId;

    BillingRequest(int nStartId) {
      m_nStartId = nStartId;
    }

    int getStartId() {
      return m_nStartId;
    }

    /**
     * Runs now when bound, else binds and runs once connected.
     */
    void runRequest() {
      if (runIfConnected()) {
        return;
      }
      if (bindToMarketBillingService()) {
        s_cPendingRequests.add(this);
        return;
      }
      responseCodeReceived(PurchaseConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
    }

    boolean runIfConnected() {
      if (s_cService == null) {
        return false;
      }
      try {
        m_nRequestId = run();
        if (m_nRequestId >= 0) {
          s_cSentRequests.put(m_nRequestId, this);
        }
        return true;
      } catch (RemoteException e) {
        PurchaseDebugTrace.Error(TAG + " remote billing service crashed: " + e);
        s_cService = null;
      }
      return false;
    }

    /**
     * Sends the request; returns the market's request id, or -1 when none is awaited.
     */
    protected abstract long run() throws RemoteException;

    void responseCodeReceived(PurchaseConsts.ResponseCode eResponseCode) {
    }

    protected Bundle makeRequestBundle(String strMethod) {
      Bundle cRequest = new Bundle();
      cRequest.putString(PurchaseConsts.BILLING_REQUEST_METHOD, strMethod);
      cRequest.putInt(PurchaseConsts.BILLING_REQUEST_API_VERSION, 2);
      cRequest.putString(PurchaseConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
      return cRequest;
    }

    /**
     * Sends the request; returns the request id the market answers with.
     */
    protected long sendForRequestId(Bundle cRequest) throws RemoteException {
      Bundle cResponse = s_cService.sendBillingRequest(cRequest);
      return cResponse.getLong(PurchaseConsts.BILLING_RESPONSE_REQUEST_ID, PurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
  }

  /**
   * A purchase of one product. A refusal, or no buy page, reaches the observer as a response code.
   */
  public class RequestPurchase extends BillingRequest {
    public final String m_strProductId;
    public final String m_strDeveloperPayload;

    RequestPurchase(String strProductId, String strDeveloperPayload) {
      super(-1);
      m_strProductId = strProductId;
      m_strDeveloperPayload = strDeveloperPayload;
    }

    @Override
    protected long run() throws RemoteException {
      Bundle cRequest = makeRequestBundle(PurchaseConsts.REQUEST_PURCHASE);
      cRequest.putString(PurchaseConsts.BILLING_REQUEST_ITEM_ID, m_strProductId);
      if (m_strDeveloperPayload != null) {
        cRequest.putString(PurchaseConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, m_strDeveloperPayload);
      }
      Bundle cResponse = s_cService.sendBillingRequest(cRequest);
      PendingIntent cBuyPage = (cResponse != null) ? (PendingIntent) cResponse.getParcelable(PurchaseConsts.BILLING_RESPONSE_PURCHASE_INTENT) : null;
      if (cBuyPage == null) {
        int nCode = (cResponse != null) ? cResponse.getInt(PurchaseConsts.BILLING_RESPONSE_RESPONSE_CODE, PurchaseConsts.ResponseCode.RESULT_ERROR.ordinal())
            : PurchaseConsts.ResponseCode.RESULT_ERROR.ordinal();
        PurchaseDebugTrace.Error(TAG + " requestPurchase refused: " + m_strProductId);
        responseCodeReceived(PurchaseConsts.ResponseCode.valueOf(nCode));
        return PurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
      }
      ResponseHandler.buyPageIntentResponse(cBuyPage, new Intent());
      return cResponse.getLong(PurchaseConsts.BILLING_RESPONSE_REQUEST_ID, PurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    @Override
    void responseCodeReceived(PurchaseConsts.ResponseCode eResponseCode) {
      ResponseHandler.responseCodeReceived(BillingService.this, this, eResponseCode);
    }
  }

  /**
   * Restore of earlier purchases: the game sends none, and PurchaseObserver and ResponseHandler
   * need only the type.
   */
  public class RestoreTransactions {
  }

  /**
   * Asks the market for the signed data of notified purchases.
   */
  class GetPurchaseInformation extends BillingRequest {
    private final String[] m_aszNotifyIds;

    GetPurchaseInformation(int nStartId, String[] aszNotifyIds) {
      super(nStartId);
      m_aszNotifyIds = aszNotifyIds;
    }

    @Override
    protected long run() throws RemoteException {
      Bundle cRequest = makeRequestBundle(PurchaseConsts.GET_PURCHASE_INFORMATION);
      cRequest.putLong(PurchaseConsts.BILLING_REQUEST_NONCE, s_cRandom.nextLong());
      cRequest.putStringArray(PurchaseConsts.BILLING_REQUEST_NOTIFY_IDS, m_aszNotifyIds);
      return sendForRequestId(cRequest);
    }
  }

  /**
   * Tells the market the notified purchases were received.
   */
  class ConfirmNotifications extends BillingRequest {
    private final String[] m_aszNotifyIds;

    ConfirmNotifications(int nStartId, String[] aszNotifyIds) {
      super(nStartId);
      m_aszNotifyIds = aszNotifyIds;
    }

    @Override
    protected long run() throws RemoteException {
      Bundle cRequest = makeRequestBundle(PurchaseConsts.CONFIRM_NOTIFICATIONS);
      cRequest.putStringArray(PurchaseConsts.BILLING_REQUEST_NOTIFY_IDS, m_aszNotifyIds);
      return sendForRequestId(cRequest);
    }
  }

  public BillingService() {
    super();
  }

  /**
   * Lets an activity use this object without the system starting it.
   */
  public void setContext(Context cContext) {
    attachBaseContext(cContext);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleCommand(intent, startId);
    return START_NOT_STICKY;
  }

  /**
   * Handles a market broadcast forwarded by BillingReceiver.
   */
  private void handleCommand(Intent intent, int nStartId) {
    if (intent == null) {
      return;
    }
    String strAction = intent.getAction();
    PurchaseDebugTrace.Log(TAG + " handleCommand() action: " + strAction);
    if (PurchaseConsts.ACTION_NOTIFY.equals(strAction)) {
      new GetPurchaseInformation(nStartId, new String[] { intent.getStringExtra(PurchaseConsts.NOTIFICATION_ID) }).runRequest();
    } else if (PurchaseConsts.ACTION_PURCHASE_STATE_CHANGED.equals(strAction)) {
      purchaseStateChanged(nStartId, intent.getStringExtra(PurchaseConsts.INAPP_SIGNED_DATA), intent.getStringExtra(PurchaseConsts.INAPP_SIGNATURE));
    } else if (PurchaseConsts.ACTION_RESPONSE_CODE.equals(strAction)) {
      long nRequestId = intent.getLongExtra(PurchaseConsts.INAPP_REQUEST_ID, PurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
      int nCode = intent.getIntExtra(PurchaseConsts.INAPP_RESPONSE_CODE, PurchaseConsts.ResponseCode.RESULT_ERROR.ordinal());
      BillingRequest cRequest = s_cSentRequests.remove(nRequestId);
      if (cRequest != null) {
        cRequest.responseCodeReceived(PurchaseConsts.ResponseCode.valueOf(nCode));
      }
    }
  }

  /**
   * Only signed data that verifies goes further; its notifications are then confirmed.
   */
  private void purchaseStateChanged(int nStartId, String strSignedData, String strSignature) {
    GoogleMarketPurchase cPurchase = GoogleMarketPurchase.getInstance();
    if (cPurchase == null || !cPurchase.savePendingPurchase(strSignedData, strSignature)) {
      PurchaseDebugTrace.Error(TAG + " purchase state not verified");
      return;
    }
    try {
      JSONArray jOrders = new JSONObject(strSignedData).optJSONArray("orders");
      ArrayList<String> cNotifyList = new ArrayList<String>();
      ResponseHandler.purchaseResponse(this, jOrders, cNotifyList);
      if (!cNotifyList.isEmpty()) {
        new ConfirmNotifications(nStartId, cNotifyList.toArray(new String[cNotifyList.size()])).runRequest();
      }
    } catch (JSONException e) {
      PurchaseDebugTrace.Error(TAG + " bad signed data: " + e);
    }
  }

  /**
   * Purchases one product; the outcome reaches the registered PurchaseObserver.
   */
  public void requestPurchase(String strProductId, String strDeveloperPayload) {
    new RequestPurchase(strProductId, strDeveloperPayload).runRequest();
  }

  private boolean bindToMarketBillingService() {
    try {
      Intent cIntent = new Intent(PurchaseConsts.MARKET_BILLING_SERVICE_ACTION);
      cIntent.setPackage(PurchaseConsts.MARKET_PACKAGE);
      if (bindService(cIntent, this, Context.BIND_AUTO_CREATE)) {
        return true;
      }
      PurchaseDebugTrace.Error(TAG + " could not bind to the market billing service");
    } catch (SecurityException e) {
      PurchaseDebugTrace.Error(TAG + " security exception: " + e);
    }
    return false;
  }

  /**
   * Runs the waiting requests; with no binder each is told billing is unavailable.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    s_cService = IMarketBillingService.Stub.asInterface(service);
    int nMaxStartId = -1;
    BillingRequest cRequest;
    while ((cRequest = s_cPendingRequests.poll()) != null) {
      if (!cRequest.runIfConnected()) {
        cRequest.responseCodeReceived(PurchaseConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
      }
      nMaxStartId = Math.max(nMaxStartId, cRequest.getStartId());
    }
    if (nMaxStartId >= 0) {
      stopSelf(nMaxStartId);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    s_cService = null;
  }

  public void unbind() {
    try {
      unbindService(this);
    } catch (IllegalArgumentException e) {
      // Was not bound
    }
    s_cService = null;
  }
}
