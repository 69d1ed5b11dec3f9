/*
 * Stores one pending payment as eight fields joined by ";" under keys of the form prefix plus
 * index. Static helpers read every prefixed entry in ascending numeric index order and write a
 * list back as prefix0..prefixN-1. The joined save-data string also serves as the request's
 * identity: toVerificationArray exposes it and equalsSaveData compares against it.
 */
package com.fenvimex.RenrenConnect;

import com.fenvimex.purchase.PurchaseDebugTrace;
import com.fenvimex.util.SecurePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 *
 * A Renren payment request, stored in SecurePreferences as a delimited string
 * so that it can be verified and retried later.
 *
 */
public final class RenrenPaymentRequest
{
    // constants
    private static final String DELIMITER        = ";";

    // fields
    private String m_szReceipt;
    private String m_szTs;
    private String m_szOutOrderId;
    private String m_szGoodsQuantity;
    private String m_szGoodsPrice;
    private String m_szTotalFee;
    private String m_szItemId;
    /**
     * Remaining unverified attempts; stored as the last save-data field.
     */
    private int    m_nRetryCount;

    /**
     * All fields start null with retry 0, to be filled by load.
     */
    public RenrenPaymentRequest() {
        this( null, null, null, null, null, null, null, 0 );
    }

    public RenrenPaymentRequest
    (
        String szReceipt,
        String szTs,
        String szOutOrderId,
        String szGoodsQuantity,
        String szGoodsPrice,
        String szTotalFee,
        String szItemId,
        int    nRetryCount
    )
    {
        m_szReceipt = szReceipt;
        m_szTs = szTs;
        m_szOutOrderId = szOutOrderId;
        m_szGoodsQuantity = szGoodsQuantity;
        m_szGoodsPrice = szGoodsPrice;
        m_szTotalFee = szTotalFee;
        m_szItemId = szItemId;
        m_nRetryCount = nRetryCount;
    }

    public void save( SecurePreferences cPref, String key )
    {
        // Null fields are written as the text "null" by StringBuilder.append.
        cPref.put( key, getSaveData() );
    }

    public boolean load( SecurePreferences cPref, String key )
    {
        // A missing key returns false and leaves the fields unchanged.
        String szSaveData = cPref.getString( key, null );
        if ( null != szSaveData )
        {
            // Fields are read by position, so none may contain the delimiter; parts beyond eight
            // are ignored, and a non-numeric retry field throws out of load.
            String[] aszSaveData = szSaveData.split( DELIMITER );
            if ( ( aszSaveData != null ) && ( 8 <= aszSaveData.length ) ) {
                m_szReceipt = new String( aszSaveData[ 0 ] );
                m_szTs = new String( aszSaveData[ 1 ] );
                m_szOutOrderId = new String( aszSaveData[ 2 ] );
                m_szGoodsQuantity = new String( aszSaveData[3] );
                m_szGoodsPrice = new String( aszSaveData[4] );
                m_szTotalFee = new String( aszSaveData[5] );
                m_szItemId = new String( aszSaveData[6] );
                m_nRetryCount = Integer.parseInt( aszSaveData[ 7 ] );
                return true;
            }
        }
        return false;
    }

    public static void saveAll( SecurePreferences cPref, List<RenrenPaymentRequest> cPaymentRequestList, String strDataPrefix )
    {
        HashMap<String, String> cSaveDataMap = new HashMap<String, String>( cPaymentRequestList.size() );
        Iterator cIterator = cPaymentRequestList.iterator();
        int nIndex = 0;
        while ( cIterator.hasNext() )
        {
            RenrenPaymentRequest cRequest = (RenrenPaymentRequest)cIterator.next();
            // Keys are numbered by list position, so list order becomes index order.
            cSaveDataMap.put( strDataPrefix + nIndex, cRequest.getSaveData() );
            ++nIndex;
        }
        cPref.putAll( cSaveDataMap, true );
    }

    public static ArrayList<RenrenPaymentRequest> getValidSavedRequests( SecurePreferences cPref, String strDataPrefix )
    {
        // Indices come sorted ascending, so the list runs oldest first; entries that fail to load
        // or throw are skipped one by one.
        ArrayList<Integer> cIndices = getValidSavedIndices( cPref, strDataPrefix );
        ArrayList<RenrenPaymentRequest> cTempList = new ArrayList<RenrenPaymentRequest>( cIndices.size() );
        if ( 0 < cIndices.size() )
        {
            Iterator cIndicesIterator = cIndices.iterator();
            while ( cIndicesIterator.hasNext() )
            {
                try
                {
                    int nIndex = ( (Integer)cIndicesIterator.next() ).intValue();
                    // Excludes keys that parsed to a negative index, e.g. "data-3" or unparseable
                    // keys giving -1.
                    if ( 0 <= nIndex )
                    {
                        RenrenPaymentRequest cSavedData = new RenrenPaymentRequest();
                        if ( cSavedData.load( cPref, strDataPrefix + nIndex ) )
                        {
                            cTempList.add( cSavedData );
                        }
                    }
                } catch ( Throwable t ) {}
            }
        }
        return cTempList;
    }

    private static ArrayList<Integer> getValidSavedIndices( SecurePreferences cPref, String strDataPrefix )
    {
        Map<String,String> cMap = cPref.getAll();
        // A set removes duplicate indices: "data1" and "data01" both parse to 1 and are loaded
        // only once.
        HashSet<Integer> cIndicesSet = new HashSet<Integer>( cMap.size() / 2 );
        Set<String> cKeys = cMap.keySet();
        Iterator cKeysIterator = cKeys.iterator();
        PurchaseDebugTrace.Log( "valid saved keys start" );
        while ( cKeysIterator.hasNext() )
        {
            try
            {
                String cKey = (String) cKeysIterator.next();
                // Keys whose string value is null are not counted.
                if ( ( null != cKey ) && cKey.startsWith( strDataPrefix ) && ( null != cPref.getString( cKey, null ) ) )
                {
                    PurchaseDebugTrace.Log( cKey );
                    cIndicesSet.add( new Integer( getIndexFromRequestKey( strDataPrefix, cKey ) ) );
                }
            } catch ( Throwable t ) {}
        }
        PurchaseDebugTrace.Log( "valid saved keys end" );
        ArrayList<Integer> indicesList = new ArrayList<Integer>( cIndicesSet.size() );
        if ( 0 < cIndicesSet.size() )
        {
            indicesList.addAll( cIndicesSet );
            // Numeric sort, so data10 comes after data9 rather than after data1.
            Collections.sort( indicesList );
        }
        return indicesList;
    }

    private String getSaveData()
    {
        StringBuilder cSaveData = new StringBuilder();
        cSaveData.append( m_szReceipt ).append( DELIMITER ).append( m_szTs ).append( DELIMITER ).append( m_szOutOrderId ).append( DELIMITER ).append( m_szGoodsQuantity ).append( DELIMITER ).append( m_szGoodsPrice ).append( DELIMITER ).append( m_szTotalFee ).append( DELIMITER ).append( m_szItemId ).append( DELIMITER ).append( m_nRetryCount );
        return cSaveData.toString();
    }

    public static int getIndexFromRequestKey( String strDataPrefix, String strRequestKey )
    {
        try
        {
            // "data12" gives 12; "dataX" throws inside parseInt and gives -1; a key without the
            // prefix gives -1.
            return ( strRequestKey.startsWith( strDataPrefix ) ) ? Integer.parseInt( strRequestKey.substring( strDataPrefix.length() ) ) : -1;
        } catch ( Throwable t ) {}
        return -1;
    }

    public String getOutOrderId() {
        return m_szOutOrderId;
    }
    
    public int getRetryCount() {
        return m_nRetryCount;
    }

    public void setRetryCount( int nRetryCount ) {
        m_nRetryCount = nRetryCount;
    }

    @Override
    public String toString()
    {
        StringBuilder cSaveData = new StringBuilder();
        // Space-separated form used for log output.
        cSaveData.append( m_szReceipt ).append( ' ' ).append( m_szTs ).append( ' ' ).append( m_szOutOrderId ).append( ' ' ).append( m_szGoodsQuantity ).append( ' ' ).append( m_szGoodsPrice ).append( ' ' ).append( m_szTotalFee ).append( ' ' ).append( m_szItemId ).append( ' ' ).append( m_nRetryCount );

        return cSaveData.toString();
    }

    public String[] toVerificationArray() {
        // The last element is the full save-data string that finalizePendingRequest expects back.
        String[] aszVerificationData = { m_szReceipt, m_szTs, m_szOutOrderId, m_szGoodsQuantity, m_szGoodsPrice, m_szTotalFee, m_szItemId, getSaveData() };
        return aszVerificationData;
    }

    public boolean equalsSaveData( String szSaveData )
    {
        // Exact string match, including the retry count, so a copy read before a retry decrement
        // no longer matches.
        return ( null != szSaveData ) ? ( getSaveData().equals( szSaveData ) ) : false;
    }
}
