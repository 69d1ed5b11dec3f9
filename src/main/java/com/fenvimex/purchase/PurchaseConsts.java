package com.fenvimex.purchase;

/**
 * Codes, actions and keys of the market billing service (API version 2).
 */
public final class PurchaseConsts {
  /**
   * Response codes of the market, in the order of their numbers.
   */
  public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /**
     * An unknown number reads as RESULT_ERROR.
     */
    public static ResponseCode valueOf(int nIndex) {
      ResponseCode[] aValues = ResponseCode.values();
      if (nIndex < 0 || nIndex >= aValues.length) {
        return RESULT_ERROR;
      }
      return aValues[nIndex];
    }
  }

  /**
   * Purchase states of an order, in the order of their numbers.
   */
  public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    /**
     * An unknown number gives null.
     */
    public static PurchaseState valueOf(int nIndex) {
      PurchaseState[] aValues = PurchaseState.values();
      if (nIndex < 0 || nIndex >= aValues.length) {
        return null;
      }
      return aValues[nIndex];
    }
  }

  public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
  public static final String MARKET_PACKAGE = "com.android.vending";

  // Broadcasts of the market
  public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
  public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
  public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

  // Extras of those broadcasts
  public static final String NOTIFICATION_ID = "notification_id";
  public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
  public static final String INAPP_SIGNATURE = "inapp_signature";
  public static final String INAPP_REQUEST_ID = "request_id";
  public static final String INAPP_RESPONSE_CODE = "response_code";

  // Request methods
  public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
  public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
  public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

  // Request keys
  public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
  public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
  public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
  public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
  public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
  public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
  public static final String BILLING_REQUEST_NONCE = "NONCE";

  // Response keys
  public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
  public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
  public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
  public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

  private PurchaseConsts() {
  }
}
