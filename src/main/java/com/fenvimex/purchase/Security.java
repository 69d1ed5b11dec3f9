package com.fenvimex.purchase;

import com.fenvimex.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signature check of the market's signed data, the readers of one order of that data, and the
 * encoding of the key that stored purchase records are encrypted with.
 */
public class Security {
  private static final String KEY_FACTORY_ALGORITHM = "RSA";
  private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

  /**
   * XORs the data with the key's bytes, repeated, and returns the result as Base64 text bytes.
   */
  public static byte[] encode(byte[] data, String key) {
    byte[] abyKey = key.getBytes();
    byte[] abyMixed = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      abyMixed[i] = (byte) (data[i] ^ ((abyKey.length > 0) ? abyKey[i % abyKey.length] : 0));
    }
    return Base64.encode(abyMixed).getBytes();
  }

  /**
   * True only when the signature is the provider's key's SHA1withRSA signature of the data. Empty
   * data or signature, a missing key or any error gives false.
   */
  public static boolean verifyPurchase(PublicKeyProvider cPublicKeyProvider, String strSignedData, String strSignature) {
    if (strSignedData == null || strSignedData.length() == 0 || strSignature == null || strSignature.length() == 0) {
      PurchaseDebugTrace.Error("Security empty signed data or signature");
      return false;
    }
    try {
      byte[] abyKey = Base64.decode(cPublicKeyProvider.getPublicKey());
      PublicKey cKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(abyKey));
      Signature cSignature = Signature.getInstance(SIGNATURE_ALGORITHM);
      cSignature.initVerify(cKey);
      cSignature.update(strSignedData.getBytes("UTF-8"));
      if (cSignature.verify(Base64.decode(strSignature))) {
        return true;
      }
      PurchaseDebugTrace.Error("Security signature does not match");
    } catch (Exception e) {
      PurchaseDebugTrace.Error("Security verification error: " + e);
    }
    return false;
  }

  public static PurchaseConsts.PurchaseState getTransactionPurchaseState(JSONObject jOrder) throws JSONException {
    return PurchaseConsts.PurchaseState.valueOf(jOrder.getInt("purchaseState"));
  }

  public static String getTransactionProductId(JSONObject jOrder) throws JSONException {
    return jOrder.getString("productId");
  }

  public static String getTransactionOrderId(JSONObject jOrder) {
    return jOrder.optString("orderId", "");
  }

  public static long getTransactionPurchaseTime(JSONObject jOrder) throws JSONException {
    return jOrder.getLong("purchaseTime");
  }

  public static String getTransactionDeveloperPayload(JSONObject jOrder) {
    return jOrder.has("developerPayload") ? jOrder.optString("developerPayload") : null;
  }

  /**
   * Null when the order carries no notification id.
   */
  public static String getTransactionNotificationId(JSONObject jOrder) {
    return jOrder.has("notificationId") ? jOrder.optString("notificationId") : null;
  }
}
