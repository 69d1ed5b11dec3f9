/*
 * Starts Renren payments through the SDK's PaymentActivity and keeps each started purchase in a
 * SecurePreferences store until it is verified or runs out of retries. requestPurchase checks its
 * input and drops repeat calls, builds an order id and a callback string whose MD5 hex becomes the
 * receipt, saves a RenrenPaymentRequest under the next free "data<n>" key, then opens the payment
 * screen. getNextPendingRequest renumbers the stored requests from 0 and returns the oldest one's
 * verification array. The caller passes that array's last element back to finalizePendingRequest
 * with the verification result, which either removes the entry or keeps it with one fewer retry.
 */
package com.fenvimex.RenrenConnect;

import android.app.Activity;
import android.text.format.DateFormat;

import com.fenvimex.purchase.PublicKeyProvider;
import com.fenvimex.purchase.PurchaseDebugTrace;
import com.fenvimex.purchase.Security;
import com.fenvimex.util.SecurePreferences;
import com.renren.mobile.tinyclient.payment.PaymentActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds fixed configuration plus one mutable timestamp; the storage methods are synchronized on
 * the instance, so they do not interleave with each other on the same manager.
 */
public class RenrenPaymentManager
{
    // constants
    // SecurePreferences key prefix for saved payment requests
    private final static String PAYMENT_DATA_PREFIX = "data";

    // fields
    // initialization data
    private final String         m_strAppId;
    /**
     * Passed as the last argument to PaymentActivity.start on every purchase.
     */
    private final String         m_strPayKey;
    private final PublicKeyProvider m_cPublicKeyProvider;
    /**
     * First segment of every order id built in requestPurchase.
     */
    private final String         m_strOrderAppId;
    /**
     * Starting retry budget copied into each new saved request; finalizePendingRequest lowers it
     * by one per unverified attempt.
     */
    private final int            m_nVerifyRetryCount;
    /**
     * Picks the "_st" or "_pr" suffix of each order id.
     */
    private final boolean        m_bStagingServer;

    // misc management
    private long                 m_nLastPurchaseTime;

    // constructor
    RenrenPaymentManager( String strAppId, String strPayKey, PublicKeyProvider cPublicKeyProvider, String strOrderAppId, int nVerifyRetryCount, boolean bStagingServer )
    {
        m_strAppId = strAppId;
        m_strPayKey = strPayKey;
        m_cPublicKeyProvider = cPublicKeyProvider;
        m_strOrderAppId = strOrderAppId;
        m_nVerifyRetryCount = nVerifyRetryCount;
        m_bStagingServer = bStagingServer;
        // Because the clock starts at construction, a purchase requested within 3 seconds of
        // creating the manager is also dropped.
        m_nLastPurchaseTime = System.currentTimeMillis();
    }

    // -------- IAB Methods --------

    // method for the application to request purchase
    public void requestPurchase( Activity cMainActivity, int nGameId,
                                 String strProductId, String strDescription,
                                 int nAmount, int nPrice /* in cents */ )
    {
        // Invalid input returns silently, with nothing logged or saved and no error reported to
        // the caller.
        if
        (
            null == cMainActivity
              || 0 == nGameId
              || null == strProductId
              || 0 >= strProductId.length()
              || null == strDescription
              || 0 >= strDescription.length()
              || ( 0 >= nAmount )
              || ( 0 >= nPrice )
        )
        {
            return;
        }

        // ignore requests made within 3 seconds of the previous one
        long nTimeStamp = System.currentTimeMillis();
        // Exactly 3000 ms is still rejected; a rejected call does not update m_nLastPurchaseTime,
        // so the window runs from the last accepted request, e.g. accepted at 10000, rejected at
        // 12500, accepted at 13001.
        if  ( 3000 >= ( nTimeStamp - m_nLastPurchaseTime ) )
        {
            return;
        }
        m_nLastPurchaseTime = nTimeStamp;

        // generate callback data
        long nTimeStampSec = nTimeStamp / 1000;
        try
        {
            String strGameId = Integer.toString( nGameId );
            String strTimeStampSec = Integer.toString( (int)nTimeStampSec );
            String strOrderTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", nTimeStamp ).toString();
            // Example: order app id "A", game 42, timestamp 1234 seconds, staging ->
            // "A_42_1234_st"; this same id is stored in the request and sent as outBillNo.
            String strOrderId = m_strOrderAppId + "_" + strGameId + "_" + nTimeStampSec;
            strOrderId += ( ( m_bStagingServer ) ? "_st" : "_pr" );
            String strGoodsTitle = strDescription;
            long nGoodsQuantity = nAmount;
            String strGoodsQuantity = Integer.toString( (int)nGoodsQuantity );

            // Removes a leading quantity from the goods title: amount 10 with description "10
            // Gems" gives " Gems", leading space kept.
            if ( strGoodsTitle.startsWith( strGoodsQuantity ) )
            {
                strGoodsTitle = strGoodsTitle.substring( strGoodsQuantity.length() );
            }

            // Cents to currency units, e.g. 1500 -> 15.0.
            double dTotalPrice = nPrice / 100.0;
            String strTotalPrice = Double.toString( dTotalPrice );
            // The division is integral before scaling: 1000 cents over 3 goods gives 333 -> 3.33,
            // so unit price times quantity can differ from the total of 10.0.
            double dGoodsPrice = ( nPrice / nGoodsQuantity ) / 100.0;
            String strGoodsPrice = Double.toString( dGoodsPrice );
        
            // Values are concatenated without escaping; this string is only logged and hashed
            // here, and PaymentActivity receives null callback data.
            String strCallbackData = "{\"nubee_id\":\"" + strGameId + "\""
                + ",\"device_info\":null"                        
                + ",\"ts\":\"" + strTimeStampSec + "\""
                + ",\"order_id\":\"" + strOrderId + "\""
                + ",\"goods_quantity\":\"" + strGoodsQuantity + "\""
                + ",\"goods_price\":\"" + strGoodsPrice + "\""
                + ",\"total_fee\":\"" + strTotalPrice + "\""
                + "}";
            
            PurchaseDebugTrace.Log( "log_purch." + strCallbackData );
            
            // getMD5 returns null if hashing fails; in that case nothing is saved and no payment
            // screen opens.
            String strReceipt = getMD5( strCallbackData );
            
            PurchaseDebugTrace.Log( "log_purch. receipt:" + strReceipt );
            
            if ( strReceipt != null )
            {
                // The product id is kept as the item id; the initial retry count comes from the
                // manager's configuration.
                RenrenPaymentRequest cRequest = new RenrenPaymentRequest( strReceipt, strTimeStampSec, strOrderId, strGoodsQuantity, strGoodsPrice, strTotalPrice, strProductId, m_nVerifyRetryCount );
                // Saved before the payment screen opens, so the request is already pending for
                // getNextPendingRequest.
                saveRequest( cMainActivity, cRequest );
                
                PaymentActivity.start(
                    cMainActivity,
                    "3g.payment.create",
                    "1.0",
                    m_strAppId,
                    "MD5",
                    strOrderId, // outBillNo
                    strGoodsTitle, // goods name
                    dTotalPrice,
                    nGoodsQuantity, // goodscount
                    "Android",
                    strOrderTime,
                    dGoodsPrice,
                    null, // callbackdata
                    null, // goodshint
                    null, // goodsimage_url
                    m_strPayKey );
                }
        } catch ( Throwable t ) {
            PurchaseDebugTrace.Log( "Renren PaymentActivity.start failed: " + t.toString() );
        }
    }

    // member methods for retry

    // save the [request, receipt / purchase data) for later verification
    private synchronized void saveRequest( Activity cActivity, RenrenPaymentRequest cPaymentRequest )
    {
        // Each call opens a fresh SecurePreferences with the same name and key.
        SecurePreferences cPref = getSecurePreferences( cActivity );
        Set<String> cKeys = cPref.getAll().keySet();

        // find the next index to use
        Iterator<String> cKeysIterator = cKeys.iterator();
        // The next index is the highest existing index plus one; keys that do not parse give -1
        // and cannot raise it. For keys data0 and data2, the new key is data3, and the gap is
        // closed later by getNextPendingRequestHelper.
        int nLastIndexUsed = -1;
        while ( cKeysIterator.hasNext() )
        {
            String cKey = (String) cKeysIterator.next();
            if  (
                     ( null != cKey )
                  && cKey.startsWith( PAYMENT_DATA_PREFIX )
                )
            {
                nLastIndexUsed = Math.max( nLastIndexUsed, RenrenPaymentRequest.getIndexFromRequestKey( PAYMENT_DATA_PREFIX, cKey ) );
            }
        }
        int nNextIndex = nLastIndexUsed + 1;
        cPaymentRequest.save( cPref, PAYMENT_DATA_PREFIX + nNextIndex );
    }

    // get the oldest pending payment request
    // returns the request's verification data array, or null if there is none
    public String[] getNextPendingRequest( Activity cMainActivity )
    {
        RenrenPaymentRequest cPendingRequest = getNextPendingRequestHelper( cMainActivity );
        // The array holds the seven request fields followed by the full save-data string, which
        // finalizePendingRequest matches against.
        return ( null != cPendingRequest ) ? cPendingRequest.toVerificationArray() : null;
    }

    // Order of sorted keys: oldest to newest 
    private synchronized RenrenPaymentRequest getNextPendingRequestHelper( Activity cActivity )
    {
        RenrenPaymentRequest cPendingPaymentRequest = null;
        try
        {
            SecurePreferences cPref = getSecurePreferences( cActivity );

            // compact the saved requests so that they are indexed from 0
            List<RenrenPaymentRequest> cValidSavedRequestList = RenrenPaymentRequest.getValidSavedRequests( cPref, PAYMENT_DATA_PREFIX );
            // Rewrites the valid entries as data0..dataN-1 in ascending old-index order, e.g.
            // data2 and data5 become data0 and data1, so index 0 is the oldest.
            RenrenPaymentRequest.saveAll( cPref, cValidSavedRequestList, PAYMENT_DATA_PREFIX );
            cValidSavedRequestList.clear();
            
            // The size counts every key in this store, not only keys with the data prefix.
            if ( 0 >= cPref.size() ) {
                PurchaseDebugTrace.Log( "no pending payments" );
                cPendingPaymentRequest = null;
            } else {
                // oldest payment data is index 0
                cPendingPaymentRequest = new RenrenPaymentRequest();
                if ( !cPendingPaymentRequest.load( cPref, PAYMENT_DATA_PREFIX + 0 ) )
                {
                    // failed to load the payment data
                    PurchaseDebugTrace.Error( "error loading payment data" );
                    cPendingPaymentRequest = null;
                } else {
                    PurchaseDebugTrace.Log( "pending payment: " + cPendingPaymentRequest.toString() );
                }
            }
        } catch ( Throwable t ) {
            // Any failure is logged and reported like an empty queue, as null.
            PurchaseDebugTrace.Error( t.getMessage() );
            cPendingPaymentRequest = null;
        }
        return cPendingPaymentRequest;
    }

    /**
     * Drops every entry whose save data equals strSaveData; only the last such entry can be
     * re-added. A verified match is removed for good. An unverified one with retries left is
     * re-added at the end with one fewer retry, so retry count 2 survives two failures and is
     * removed on the third. The save data includes the retry count, so strSaveData must come from
     * the same read.
     */
    public synchronized void finalizePendingRequest( Activity cActivity, String strSaveData, boolean bVerified )
    {
        SecurePreferences cPref = getSecurePreferences( cActivity );
        List<RenrenPaymentRequest> cValidSavedRequestList = RenrenPaymentRequest.getValidSavedRequests( cPref, PAYMENT_DATA_PREFIX );
        // getValidSavedRequests always returns a list, so this branch is always taken.
        if ( null != cValidSavedRequestList )
        {
            ArrayList<RenrenPaymentRequest> cUpdatedSavedRequests = new ArrayList<RenrenPaymentRequest>( cValidSavedRequestList.size() );
            RenrenPaymentRequest cRequestToFinalize = null;
            Iterator<RenrenPaymentRequest> cIterator = cValidSavedRequestList.iterator();
            while ( cIterator.hasNext() )
            {
                RenrenPaymentRequest cRequest = cIterator.next();
                if ( !cRequest.equalsSaveData( strSaveData ) )
                {
                    cUpdatedSavedRequests.add( cRequest );
                } else {
                    cRequestToFinalize = cRequest;
                }
            }
            if ( !bVerified )
            {
                // unverified request: keep it while it still has retry attempts left
                if ( null != cRequestToFinalize )
                {
                    if ( 0 < cRequestToFinalize.getRetryCount() )
                    {
                        cRequestToFinalize.setRetryCount( cRequestToFinalize.getRetryCount() - 1 );
                        cUpdatedSavedRequests.add( cRequestToFinalize );
                    }
                }
            }
            // Rewrites the remaining entries from index 0, with any re-added request now last.
            RenrenPaymentRequest.saveAll( cPref, cUpdatedSavedRequests, PAYMENT_DATA_PREFIX );
        }
    }

    // returns SecurePreferences with current app context
    private SecurePreferences getSecurePreferences( Activity cCurrentActivity )
    {
        // The store is named after the package plus ".renren" and uses generateKey for its key.
        return new SecurePreferences( cCurrentActivity, cCurrentActivity.getPackageName() + ".renren", generateKey(), false );
    }

    private String generateKey()
    {        
        String value = "";
        try
        {
            // On any exception the error is logged and the initial value is returned.
            value = new String(Security.encode(m_cPublicKeyProvider.getPublicKey().getBytes(), m_cPublicKeyProvider.getEncodeKey()));
        }
        catch (Exception e)
        {
            PurchaseDebugTrace.Error( "Renren key error" );
        }

        return value;
    }

    /**
     * Returns two lowercase hex digits per digest byte, high nibble first, giving 32 characters,
     * or null on failure.
     */
    private static String getMD5( String strInput )
    {
        String s = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");  
            md.update( strInput.getBytes( "UTF-8" ) );  
            StringBuffer result = new StringBuffer();  
            for ( byte b : md.digest() )
            {
                // Each nibble is converted on its own so leading zeros are kept, e.g. byte 0x0F ->
                // "0f".
                result.append(Integer.toHexString((b & 0xf0) >>> 4));
                result.append(Integer.toHexString(b & 0xf));
            }    
            s = result.toString();
        } catch ( Throwable t ) {
            PurchaseDebugTrace.Log( "Renren GetMD5 failed: " + t.toString() );
        }
        return s;        
    }
}
