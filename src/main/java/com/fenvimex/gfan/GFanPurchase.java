/*
 * Runs GFan SDK payments for the game and keeps completed orders in encrypted preferences until
 * they are verified. requestPurchase checks the item, records its product id and starts
 * GFanPaymentActivity. That activity's result reaches paymentCallback, which on success stores an
 * "orderId;transactionId;productId" record under a key data<n>. getNextPendingPurchase compacts
 * those records and builds an encrypted receipt plus HMAC for record data0, and
 * finalizePendingPurchase drops a handled record or moves it to the end for retry. One singleton
 * holds the configuration, the current product id and the account fields refreshed from SDK result
 * intents.
 */
package com.fenvimex.gfan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.gfan.sdk.util.Utils;
import com.fenvimex.purchase.PublicKeyProvider;
import com.fenvimex.purchase.PurchaseDebugTrace;
import com.fenvimex.purchase.PurchaseEndListener;
import com.fenvimex.purchase.Security;
import com.fenvimex.util.SecurePreferences;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Where the billing transactions are handled in addition to storing Account Information.
 */
public final class GFanPurchase {

    /**
     * Shared instance; null until initializeInstance runs, and each later call to that replaces
     * it.
     */
    private static GFanPurchase s_cInstance = null;

    /**
     * JCA name of the MAC that getRequestHash uses to sign pending-purchase requests.
     */
    private static final String REQUEST_ALGORITHM = "HmacSHA256";
    
    /**
     * Preference keys are this prefix plus a decimal index, e.g. data0, data1;
     * getIndexFromPaymentDataKey parses the index back out.
     */
    private static final String PAYMENT_DATA_PREFIX = "data";
    
    /**
     * Activity class that exitGFanActivity brings back to the front.
     */
    private final Class<?> m_cMainActivityClass;

    private final String m_szAppKey;

    /**
     * HMAC key for the hash returned with each pending purchase.
     */
    private final String m_szEncryptionSecretKey;

    /**
     * Its bytes are the key passed to Crypter when the receipt request is encrypted.
     */
    private final String m_szTeaKey;

    /**
     * Called only when a payment is canceled; may be null.
     */
    private final PurchaseEndListener m_cPurchaseEndListener;

    /**
     * Source of the key that opens the encrypted preferences; see generateKey.
     */
    private final PublicKeyProvider m_cPublicKeyProvider;

    // Account details set when the customer has signed-in, and the product currently being paid for
    private int m_nCouponBalance;

    private String m_szUserName;

    /**
     * requestPurchase sets this and paymentCallback reads it, so only one purchase can be in
     * flight: a second request before the first result arrives overwrites it.
     */
    private String m_szCurrentPaymentProductID;

    /**
     * GFAN activity request codes
     */
	public enum RequestCode 
	{
	    /**
	     * Each constant holds the request code used to start an SDK activity and checked in the
	     * matching callback.
	     */
	    GFAN_PAY_REQUEST_CODE(1), GFAN_LOGIN_REQUEST_CODE(2), GFAN_REGIST_REQUEST_CODE(3), GFAN_CHARGE_REQUEST_CODE(4);

	    private int m_nCode;

	    private RequestCode( int c ) {
	        m_nCode = c;
	    }

	    public int getCode() {
	        return m_nCode;
	    }
	}
    
    private GFanPurchase(Class<?> cMainActivityClass, String szAppKey, String szTeaKey, String szEncryptionSecretKey, PublicKeyProvider cPublicKeyProvider, PurchaseEndListener cPurchaseEndListener)
    {
    	m_cMainActivityClass = cMainActivityClass;
    	m_szAppKey = szAppKey;
    	m_szTeaKey = szTeaKey;
    	m_szEncryptionSecretKey = szEncryptionSecretKey;
    	m_cPublicKeyProvider = cPublicKeyProvider;
    	m_cPurchaseEndListener = cPurchaseEndListener;
    }
    
    /**
     * Must run before getInstance or GFanPaymentActivity is used; a repeated call throws away the
     * previous instance along with its account state and current product id.
     */
    public static GFanPurchase initializeInstance(Class<?> cMainActivityClass, String szAppKey, String szTeaKey, String szEncryptionSecretKey, PublicKeyProvider cPublicKeyProvider, PurchaseEndListener cPurchaseEndListener)
    {
    	s_cInstance = new GFanPurchase(cMainActivityClass, szAppKey, szTeaKey, szEncryptionSecretKey, cPublicKeyProvider, cPurchaseEndListener);
    	return s_cInstance;
    }
    
    public static GFanPurchase getInstance()
    {
    	return s_cInstance;
    }

    /**
     * Turns tracing off in non-debuggable builds and logs the channel integer from the
     * application's meta-data.
     */
    public void onCreate(Activity cMainActivity) 
    {
		try
		{
			ApplicationInfo cAppInfo = cMainActivity.getApplicationInfo();
			boolean bDebuggable = 0 != (cAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
			if (!bDebuggable)
			{
				PurchaseDebugTrace.Disable();
			}
		}
		catch (Throwable e) {}

        try {
        	// GET_META_DATA is needed for metaData to be filled. If the app has no meta-data
        	// bundle, the exception is caught and only logged; a missing key reads as 0.
        	ApplicationInfo cYoumiAppInfo = cMainActivity.getPackageManager().getApplicationInfo( cMainActivity.getPackageName(), PackageManager.GET_META_DATA );
        	int nYoumiChannel = cYoumiAppInfo.metaData.getInt( "YOUMI_CHANNEL" );
        	PurchaseDebugTrace.Log("GFan Youmi Channel: " + nYoumiChannel);
        }
        catch( Throwable t ) {
            PurchaseDebugTrace.Error("GFan Exception caught:\n" + t.getMessage());
        }
    }
    
    public String getUserName() {
        return m_szUserName;
    }

    public int getRemainingCoupons() {
        return m_nCouponBalance;
    }
    
    /**
     * Copies user name and coupon balance from an SDK result intent into the fields that
     * getUserName and getRemainingCoupons return. A missing balance extra becomes 0, and a null
     * intent leaves both unchanged.
     */
    private void updateAccount( Context cContext, Intent cData ) {
        if ( cData == null ) {
            PurchaseDebugTrace.Error("GFan UpdateAccount() failed! data is NULL!");
        } else {
            m_szUserName = cData.getStringExtra( "key.username" );
            m_nCouponBalance = cData.getIntExtra( "jifengquan_balance", 0 );
            int nUID = Utils.getUid( cContext );
            PurchaseDebugTrace.Log("GFan UpdateAccount(). User(" + m_szUserName + "), UID(" + nUID + ") has (" + m_nCouponBalance + ") coupons.");
        }
    }

    /**
     * Exit from GFAN activity, bringing the main activity back to the front.
     * @param cGFanActivity - the GFAN activity to finish.
     */
    protected void exitGFanActivity( Activity cGFanActivity ){
        PurchaseDebugTrace.Log("GFan exit and launching game client.");
        Intent intent = new Intent(cGFanActivity, m_cMainActivityClass);
		intent.setFlags(4325380);
        cGFanActivity.startActivity(intent);
        cGFanActivity.finish();
    }

    /**
     * Login, register and charge callbacks share one pattern: a wrong request code is only logged,
     * RESULT_OK refreshes the account fields, and any other result is logged as a failure.
     */
    protected void loginCallback( Activity cGFanActivity, int nRequestCode, int nResultCode, Intent cData ) {
        PurchaseDebugTrace.Log( "GFan loginCallback" );
        
        if ( RequestCode.GFAN_LOGIN_REQUEST_CODE.getCode() != nRequestCode ) {
            PurchaseDebugTrace.Error("GFan mismatching request code: " + nRequestCode +  " with GFAN_LOGIN_REQUEST_CODE.");
        } else if ( Activity.RESULT_OK == nResultCode ) {
            updateAccount( cGFanActivity, cData );
            PurchaseDebugTrace.Log("GFan login successful.\nUsername:" + m_szUserName + "\nCoupons remaining:" + m_nCouponBalance);
        } else {
            PurchaseDebugTrace.Error("GFan login failed.\nResult Code: " + nResultCode);
        }
    }

    protected void registerCallback( Activity cGFanActivity, int nRequestCode, int nResultCode, Intent cData ) {
        PurchaseDebugTrace.Log( "GFan registerCallback" );
        
        if ( RequestCode.GFAN_REGIST_REQUEST_CODE.getCode() != nRequestCode ) {
            PurchaseDebugTrace.Error("GFan mismatching request code: " + nRequestCode +  " with GFAN_REGIST_REQUEST_CODE.");
        } else if ( Activity.RESULT_OK == nResultCode ) {
            updateAccount( cGFanActivity, cData );
            PurchaseDebugTrace.Log("GFan registration successful.\nUsername:" + m_szUserName + "\nCoupons remaining:" + m_nCouponBalance);
        } else {
            PurchaseDebugTrace.Error("GFan registration failed.\nResult code: " + nResultCode);
        }
    }

    protected void chargeCallback( Activity cGFanActivity, int nRequestCode, int nResultCode, Intent cData ) {
        PurchaseDebugTrace.Log("GFan chargeCallback");

        if ( RequestCode.GFAN_CHARGE_REQUEST_CODE.getCode() != nRequestCode ) {
            PurchaseDebugTrace.Error("GFan mismatching request code: " + nRequestCode +  " with GFAN_CHARGE_REQUEST_CODE.");
        } else if ( Activity.RESULT_OK == nResultCode ) {
            updateAccount( cGFanActivity, cData );
            PurchaseDebugTrace.Log("GFan charging (top-up) successful.\nUsername:" + m_szUserName + "\nCoupons remaining:" + m_nCouponBalance);
        } else {
            PurchaseDebugTrace.Error("GFan charge (top-up) failed.\nResult code: " + nResultCode);
        }
    }

    protected void paymentCallback( Activity cGFanActivity, int nRequestCode, int nResultCode, Intent cData ) {
        // Handles the pay result forwarded by GFanPaymentActivity: success stores a pending
        // record, cancel notifies the listener, and other codes are only logged.
        PurchaseDebugTrace.Log( "GFan paymentCallback" );

        if ( nRequestCode != RequestCode.GFAN_PAY_REQUEST_CODE.getCode() ) {
            PurchaseDebugTrace.Error("GFan mismatching request code: " + nRequestCode +  " with GFAN_PAY_REQUEST_CODE.");
        } else {
            switch ( nResultCode ) {
            case Activity.RESULT_OK:
                // Results whose payment type is "SMS" update and store nothing, so no pending
                // record exists for them. Any other type, including a missing one, saves
                // "orderId;number;productId" for later verification.
                if (!"SMS".equals(cData.getStringExtra("com.mappn.sdk.paymenttype"))){
                    updateAccount( cGFanActivity, cData );
                    String szOrderID = cData.getStringExtra("orderId");
                    String szTransactionID = cData.getStringExtra("number");
                    PurchaseDebugTrace.Log("GFan Payment callback successful. order id:(" + szOrderID + "), transaction id:(" + szTransactionID + "), product id:(" + m_szCurrentPaymentProductID + ")");
                    savePaymentInfo( cGFanActivity, szOrderID, szTransactionID, m_szCurrentPaymentProductID );
                }
                break;
            case Activity.RESULT_CANCELED:
                PurchaseDebugTrace.Error("GFan payment canceled!");
                if (cData != null && !"SMS".equals(cData.getStringExtra("com.mappn.sdk.paymenttype"))){
                    updateAccount( cGFanActivity, cData );
                }
                // The listener gets the product id recorded by requestPurchase; a failed (default)
                // result does not call it.
                if(m_cPurchaseEndListener != null)
                {
                	m_cPurchaseEndListener.onPurchaseCanceled(m_szCurrentPaymentProductID);
				}
                PurchaseDebugTrace.Error("GFan payment was canceled by user.");
                break;
            default:
                PurchaseDebugTrace.Error("GFan payment failed!");
            }
        }
    }

    /**
     * Starts the GFAN payment activity for the given item.
     * @param cMainActivity - the main game's root activity
     */
    public void requestPurchase( Activity cMainActivity, String szItemIdentifier, String szDescription, int nAmount ) {
        // Rejects a null or empty item or description, and an amount of 0 or less, without
        // starting anything. Otherwise it sends the game task to the back and starts
        // GFanPaymentActivity with the app key, item, description and amount as extras.
        PurchaseDebugTrace.Log("GFan tryPayment, " + szItemIdentifier + ", " + szDescription + ", " +nAmount);

        if (szItemIdentifier == null || szItemIdentifier.length() == 0 ||
        		szDescription == null || szDescription.length() == 0 ||
        		nAmount <= 0) {
            PurchaseDebugTrace.Error("GFan Unable to perform TryPayment()! Invalid payment details: Item identifier:(" +
                    szItemIdentifier + "), Description:(" + szDescription + "), Amount:(" + nAmount + ")");
            return;
        }

        Intent cIntent = new Intent( cMainActivity, GFanPaymentActivity.class );
        cIntent.putExtra(GFanPaymentActivity.APP_KEY, m_szAppKey);
        cIntent.putExtra(GFanPaymentActivity.PRODUCT_ID , szItemIdentifier);
        cIntent.putExtra(GFanPaymentActivity.DESCRIPTION , szDescription);
        cIntent.putExtra(GFanPaymentActivity.COUPON_AMOUNT , nAmount);
        // Must be set before the payment screen starts, because paymentCallback reads it when the
        // result arrives.
        m_szCurrentPaymentProductID = szItemIdentifier;
        
        cMainActivity.moveTaskToBack(true);
        cMainActivity.startActivity( cIntent );
    }

	private synchronized void savePaymentInfo(Activity cGFanActivity, String szOrderID, String szTransactionID, String szCurrentPaymentProductID){
		// Appends one record under the key one past the highest data index present: keys data0 and
		// data2 give data3, and an empty store gives data0. Gaps stay until getValidSavedPayments
		// closes them, and synchronized keeps two saves on this instance from picking the same
		// index.
		SecurePreferences cPref = getSecurePreferences(cGFanActivity);
		// Calculating the next index for the new record
        Set<String> cKeys = cPref.getAll().keySet();
        Iterator<String> cKeysIterator = cKeys.iterator();
        int nLastIndexUsed = -1;
        while (cKeysIterator.hasNext()) {
        	String cKey = cKeysIterator.next();
        	if(cKey != null && cKey.startsWith(PAYMENT_DATA_PREFIX)){
				// Keys with a non-numeric suffix parse to -1, so they never raise the maximum.
				nLastIndexUsed = Math.max(nLastIndexUsed, getIndexFromPaymentDataKey(cKey));
			}
        }
        int nNextIndex = nLastIndexUsed + 1;
        
		String szPaymentInfo = mergePaymentInfo(szOrderID, szTransactionID, szCurrentPaymentProductID);
		cPref.put(PAYMENT_DATA_PREFIX+nNextIndex, szPaymentInfo);
	}

    public synchronized String[] getNextPendingPurchase(Activity cMainActivity) {
        // Returns {receipt, productId, raw record, hash} for the oldest pending record, or null
        // when there is none or any step throws.
        String[]    aszPendingPurchase = null;

        try {
            SecurePreferences   cPref = getSecurePreferences(cMainActivity);

            // Refreshing the preferences records
            cPref.putAll(getValidSavedPayments(cPref), true);
            // After compaction the oldest surviving record sits at data0, which is why only that
            // key is read below.
            if (cPref.size() <= 0) {
                PurchaseDebugTrace.Log("no pending payments");
            } else {
                String  szPaymentData = cPref.getString(PAYMENT_DATA_PREFIX+0, null);

                PurchaseDebugTrace.Log("pending payment " + szPaymentData);
                if (null == szPaymentData) {
                    PurchaseDebugTrace.Error("null payment data");
                } else {
                    // Field 0 is the order id and field 2 the product id; a record whose ids
                    // contain ';' would split into the wrong fields.
                    String[]            aszPaymentInfo = splitPaymentInfo(szPaymentData);

                    StringBuffer    szBufRequest = new StringBuffer();
                    // The request body is XML holding the order id and app key, e.g.
                    // <request><order_id>o1</order_id><app_key>k</app_key></request>. It is
                    // encrypted by Crypter with m_szTeaKey's bytes and Base64-encoded to form the
                    // receipt.
                    szBufRequest.append("<request>")
                    .append("<order_id>").append(aszPaymentInfo[0]).append("</order_id>")
                    .append("<app_key>").append(m_szAppKey).append("</app_key>")
                    .append("</request>");
                    Crypter             cCrypt = new Crypter();
                    byte[]  abyRequestTea = cCrypt.encrypt(szBufRequest.toString().getBytes(), m_szTeaKey.getBytes() );
                    String  szReceipt = com.fenvimex.util.Base64.encode(abyRequestTea);
                    // The HMAC input is the receipt and product id joined by a comma, e.g. receipt
                    // R and product gem_pack give "R,gem_pack".
                    String  szHash = getRequestHash(szReceipt + "," + aszPaymentInfo[2], REQUEST_ALGORITHM, m_szEncryptionSecretKey);

                    PurchaseDebugTrace.Log("pending payment receipt: " + szReceipt + ", itemIdentifier: " + aszPaymentInfo[2] + ", paymentInfo: " + szPaymentData + ", hash: " + szHash);
                    aszPendingPurchase = new String[] {szReceipt, aszPaymentInfo[2], szPaymentData, szHash};
                }
            }
        } catch (Throwable t) {
            // Any failure, including a record with fewer than three fields, is logged and the
            // method returns null.
            PurchaseDebugTrace.Error(t.getMessage());
        }

        return aszPendingPurchase;
    }

    public synchronized void finalizePendingPurchase(Activity cMainActivity, String szPaymentInfo, boolean bVerified)
    {
        // Removes every stored copy of szPaymentInfo and renumbers the rest from data0, keeping
        // their old order; when bVerified is false the record is added back as the last entry.
        // Example: data0=A, data1=B, data2=C with A finalized unverified gives data0=B, data1=C,
        // data2=A, so the next pending purchase is B.
        SecurePreferences   cPref = getSecurePreferences(cMainActivity);
        HashMap<String, String> cSavedPayments = getValidSavedPayments(cPref);

        if ( null != cSavedPayments ) {
            HashMap<String, String> cUpdatedSavedPayments = new HashMap<String, String>(cSavedPayments.size());

            int j = 0;
            // Keys from getValidSavedPayments run from data0 to data(size-1) without gaps, so this
            // loop visits every entry.
            for(int i = 0; cSavedPayments.size() > i; ++i)
            {
                String szSavedPayment = cSavedPayments.get(PAYMENT_DATA_PREFIX+i);
                if (null != szSavedPayment)
                {
                    if (!szPaymentInfo.equals(szSavedPayment))
                    {
                        cUpdatedSavedPayments.put(PAYMENT_DATA_PREFIX+j, szSavedPayment);
                        j++;
                    }
                }
            }

            // If !bVerified, put the szPaymentInfo back as last element for re-try
            if (!bVerified) {
                // size equals the next free index, because j numbered the kept entries from 0.
                cUpdatedSavedPayments.put(PAYMENT_DATA_PREFIX+cUpdatedSavedPayments.size(), szPaymentInfo);
            }

            cPref.putAll(cUpdatedSavedPayments, true);
        }
    }

    /**
     * Keeps only valid (non null) saved payments and renames them so that it is
     * easier to keep track of their new index later
     * The re-indexing is useful to be able to easily retry a payment verification
     * (The retry mechanism operates for the index 0)
     *
     * @param cGFanPreferences The preferences
     * @return The new preferences records
     */
    private static HashMap<String, String> getValidSavedPayments(SecurePreferences cGFanPreferences) {
        // Indices come back sorted ascending, so records keep their relative age; e.g. data3 and
        // data7 become data0 and data1.
        ArrayList<Integer>  cIndices = getValidSavedPaymentIndices(cGFanPreferences);
        HashMap<String, String> cTempMap = new HashMap<String, String>(cIndices.size() * 2);

        if (cIndices.size() > 0) {
            int                 nNewIndex = 0;
            int                 nCurrentIndex;
            Iterator<Integer>   cIndicesIterator = cIndices.iterator();
            while (cIndicesIterator.hasNext()) {
                try {
                    nCurrentIndex = cIndicesIterator.next().intValue();
                    // Is an index of a valid saved payment data
                    if (nCurrentIndex >= 0) {
                        String  szPaymentData = cGFanPreferences.getString(PAYMENT_DATA_PREFIX+nCurrentIndex, null);
                        if (null != szPaymentData) {
                            cTempMap.put(PAYMENT_DATA_PREFIX+nNewIndex, szPaymentData);
                            PurchaseDebugTrace.Log("payment "+PAYMENT_DATA_PREFIX+""+nCurrentIndex+" moved to "+PAYMENT_DATA_PREFIX+nNewIndex);
                            ++nNewIndex;
                        }
                    }
                } catch (Throwable e) {
                    // Ignored because only care for making a valid return
                }
            }
        }

        // Always returns a map, which is empty when nothing valid is stored.
        return cTempMap;
    }

    /**
     * Returns the indices of the valid payment data entries in the shared preferences.
     * @param cGFanPreferences The preferences.
     * @return The indices of the valid payment data entries in the shared preferences.
     */
    private static ArrayList<Integer> getValidSavedPaymentIndices(SecurePreferences cGFanPreferences) {
        Map<String, String> cMap = cGFanPreferences.getAll();
        // The set collapses duplicate indices: keys data1 and data01 both parse to 1, and only the
        // value under data1 is read afterwards.
        HashSet<Integer> cIndicesSet = new HashSet<Integer>(cMap.size() / 2);
        Set<String> cKeys = cMap.keySet();
        Iterator<String> cKeysIterator = cKeys.iterator();

        String  cKey;
        PurchaseDebugTrace.Log("valid saved payment keys start");
        while (cKeysIterator.hasNext()) {
            try {
                cKey = cKeysIterator.next();
                if (cKey != null
                        && cKey.startsWith(PAYMENT_DATA_PREFIX)
                        && cGFanPreferences.getString(cKey, null) != null) {
                    PurchaseDebugTrace.Log(cKey);
                    cIndicesSet.add(new Integer(getIndexFromPaymentDataKey(cKey)));
                }
            } catch (Throwable e) {
                // Ignore if invalid, since only valid are kept anyway
            }
        }
        PurchaseDebugTrace.Log("valid saved payment keys end");

        ArrayList<Integer> indicesList = new ArrayList<Integer>(cIndicesSet.size());
		if (cIndicesSet.size() > 0) {
			indicesList.addAll(cIndicesSet);
			// Sorting fixes the order in which records are renumbered, so the lowest original
			// index becomes data0.
			Collections.sort(indicesList);
		}
        return indicesList;
    }

    private SecurePreferences getSecurePreferences(Activity cCurrentActivity) {
        // Builds a new SecurePreferences on each call, over a file named after the package plus
        // the .gfan suffix and keyed by generateKey.
        return new SecurePreferences(cCurrentActivity, cCurrentActivity.getPackageName() + GFanConsts.BILLING_SHARED_PREFERENCES_SUFFIX, this.generateKey(),
                false);
    }

    private String generateKey() {
        String value = "";
        try {
            // Derives the preferences key by passing the provider's public key bytes and encode
            // key to Security.encode; exceptions are logged, not thrown.
            value = new String(Security.encode(m_cPublicKeyProvider.getPublicKey().getBytes(), m_cPublicKeyProvider.getEncodeKey()));
        } catch (java.lang.Exception e) {
        	PurchaseDebugTrace.Error("GFan key error");
        }
        return value;
    }

	/**
	 * Returns the index of the item in the provided SecurePreferences
	 *
	 * @param signedDataKey The payment data key in the secure preferences
	 * @return the index if the item if valid, -1 else
	 */
	private static int getIndexFromPaymentDataKey(String signedDataKey) {
		try {
			// For example, data12 gives 12; dataX and a bare data give -1 through the caught parse
			// error; keys without the prefix give -1.
			return signedDataKey.startsWith(PAYMENT_DATA_PREFIX) ? 
				Integer.parseInt(signedDataKey.substring(PAYMENT_DATA_PREFIX.length())) : -1;
		} catch (Throwable e) {
			// Ignored because only care for making a valid return
		}
		return -1;
	}


    public String[] getPurchasedProductIds(String szPaymentInfo) {
        // Returns a one-element array holding the record's product id, e.g. "o1;t9;gem_pack" gives
        // {"gem_pack"}.
        String[] aszPaymentInfo = splitPaymentInfo(szPaymentInfo);
        return new String[] {aszPaymentInfo[2]};
    }

    private static String mergePaymentInfo(String szOrderID, String szTransactionID, String szCurrentPaymentProductID) {
        // String concatenation writes a null id as the text null.
        return szOrderID + ";" + szTransactionID + ";" + szCurrentPaymentProductID;
    }

    private static String[] splitPaymentInfo(String szPaymentInfo) {
        return szPaymentInfo.split(";");
    }

    private static String getRequestHash(String szRequest, String szAlgorithm, String szSecretKey ) {
        String szHash = null;
        try {
            Mac cMac = Mac.getInstance(szAlgorithm);
            SecretKeySpec cSpec = new SecretKeySpec( szSecretKey.getBytes(), szAlgorithm );
            cMac.init(cSpec);
            byte[] abyHmacValue = cMac.doFinal( szRequest.getBytes() );
            // Formats the MAC as upper-case hex, zero-padded to twice the byte count; HmacSHA256
            // gives 32 bytes, so the pattern is %064X and the result is 64 characters. If the
            // algorithm or key setup fails, the method returns null.
            szHash = String.format( "%0" + abyHmacValue.length * 2 + "X", new BigInteger( 1 , abyHmacValue));
        } catch (Throwable t) {
            // Ignore if we cannot generate a hash
        }
        return szHash;
    }
}
