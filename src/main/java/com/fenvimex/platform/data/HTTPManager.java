/*
 * Sends HTTP requests from one static, process-wide request state and returns the raw response
 * bytes. A caller first calls SetURL, which resets the parameter list, status and post object. The
 * caller then adds parameters, a JSON body, an authorization token or queued cookies, and finally
 * calls DoPost, DoGet or UploadData. After that, GetErrorCode and GetBufferSize report the status
 * code and byte count of that request. DoPost also copies the cookies the server set into the
 * WebView CookieManager and keeps the last one as a string. DoPost and DoGet drop the parameter
 * list when they finish, so SetURL must run again before the next SetParam.
 */
package com.fenvimex.platform.data;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenvimex.platform.JLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HTTPManager {
	/**
	 * Target of the next request. DoPost returns null at once while this is null.
	 */
	private static String m_strURL = null;
	/**
	 * Authorization header value and JSON body, read only by DoPost. SetURL does not clear them,
	 * so they carry over to later posts.
	 */
	private static String m_strAuthToken = null;
	private static String m_strBody = null;
	private static HttpPost m_cHTTPPost = null;
	/**
	 * HTTP status of the last request. It is 0 before a reply arrives and after a caught failure
	 * that carries no status.
	 */
	private static int m_nStatusCode = 0;
	/**
	 * Number of bytes read from the last response body. DoPost and DoGet reset it; UploadData does
	 * not.
	 */
	private static int m_nBufSize = 0;
	/**
	 * Parameters for the next request. The list is null until SetURL creates it, and null again
	 * once DoPost or DoGet finishes.
	 */
	private static List<NameValuePair> m_cNameValuePairs = null;
	private static HttpContext m_cHTTPContext = null;
	/**
	 * A new store is made for each DoPost, and the client fills it with the cookies the response
	 * sets.
	 */
	private static CookieStore m_cCookieStore = null;
    private static String m_szCookie = null;
    /**
     * Cookies queued by AddCookie. The next DoPost sends them and empties the queue.
     */
    private static Vector<Cookie> m_cCookieList = new Vector<Cookie>();
    
	/**
	 * The private constructor leaves only the static members for use.
	 */
	private HTTPManager()
	{
	}

	public static String GetCookieString()
	{
		return m_szCookie;
	}

	public static CookieStore GetCookieStore()
	{
		return m_cCookieStore;
	}
	
	/**
	 * Resets the per-request state only. The auth token, body and queued cookies set earlier stay
	 * in place.
	 */
	public static void SetURL(String szURL)
	{
        // Setup the URL
        m_strURL = szURL;
        m_cNameValuePairs = new ArrayList<NameValuePair>();
        m_nStatusCode = 0;
        m_cHTTPPost = null;
	}
	
	/**
	 * Precondition: SetURL must have run since the last DoPost or DoGet. Otherwise the list is
	 * null and this throws NullPointerException.
	 */
	public static void SetParam(String szParam, String szValue)
	{
        m_cNameValuePairs.add(new BasicNameValuePair(szParam, szValue));
	}
	
	public static void SetAuthorizationHeader(String szAuthToken)
	{
		m_strAuthToken = szAuthToken;
	}
	
	public static void SetEntity(String szEntity)
	{
		m_strBody = szEntity;
	}
	
	public static void AddCookie(Cookie cookie)
	{
		m_cCookieList.add(cookie);
	}
	
	/**
	 * Posts m_strBody as UTF-8 JSON. It returns the response bytes, or null on a missing URL, an
	 * empty body or a caught failure. nTime does not affect the request.
	 */
	public static byte[] DoPost(int nTime)
	{
		if (m_strURL == null) return null;
		
        HttpClient httpclient = new DefaultHttpClient();
        m_cHTTPPost = new HttpPost(m_strURL);
        byte[] abyResponse = null;
        m_nStatusCode = 0;
        m_nBufSize = 0;
        
        try {
        	JLogger.d("Fenvimex", "******** Sending To: " + m_strURL);

        	if (m_cNameValuePairs != null && !m_cNameValuePairs.isEmpty()) {
            	StringBuffer URL = new StringBuffer("?");
            	Iterator<NameValuePair> it = m_cNameValuePairs.iterator();
            	int iSize = m_cNameValuePairs.size();
            	while (it.hasNext()) {
            		NameValuePair obj = it.next();
                	URL.append(obj.getName());
                	URL.append("="); 
                	URL.append(obj.getValue());
                	iSize--;
                	if (iSize > 0) {
                	    URL.append("&");
                	}
            	}
        	
            	JLogger.d("Fenvimex", "******** Post Params: " + URL);
        	}
        	
            // The Content-Type header is set on the request, and the entity below sets its own
            // content type.
            m_cHTTPPost.setHeader("Content-Type", "application/json");
        	m_cHTTPPost.setHeader("Authorization", m_strAuthToken);
        	
			StringEntity szBody = new StringEntity(m_strBody, "UTF-8");
	        szBody.setContentType("application/json");
	        
	        m_cHTTPPost.setEntity(szBody);
	        
            // Both the context and the store are new on every call, so cookies from earlier posts
            // are not reused here.
            m_cHTTPContext = new BasicHttpContext();
            m_cCookieStore = new BasicCookieStore();
			
            for(int i=0; i<m_cCookieList.size(); i++)
            {
                Cookie c = m_cCookieList.elementAt(i);
                // setHeader replaces any earlier Cookie header. With queued cookies valued a and
                // b, the request carries only PHPSESSID=b.
                m_cHTTPPost.setHeader("Cookie", "PHPSESSID="+ c.getValue());
            }
            m_cCookieList.removeAllElements();
            
            // This is the context attribute HttpClient reads as its cookie store, so cookies in
            // the response are collected into m_cCookieStore.
            m_cHTTPContext.setAttribute("http.cookie-store", m_cCookieStore);
            
        	// Execute HTTP Post Request
            HttpResponse response = httpclient.execute(m_cHTTPPost, m_cHTTPContext);
            
            // Set-Cookie headers are only logged here; the cookies themselves are read from the
            // store further down.
            Header[] headers = response.getHeaders("Set-Cookie");
            for (int i = 0; i < headers.length; i++) {
            	JLogger.v("Platform", "Cordova: " + "Set-Cookie: " + headers[i].getName() + "=>" + headers[i].getValue());

            }
        	HttpEntity resEntity = response.getEntity();

        	        if (resEntity != null) {
        	            // Getting the content of the response
        	            InputStream is = resEntity.getContent();
        	            if (is != null) {
        	                abyResponse = convertStreamToByteArray(is);
        	            }
        	        }
        	        
            // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
            // run, which NBConnect.onCreate does.
            CookieManager cookieManager = CookieManager.getInstance();
            List<Cookie> cookies = m_cCookieStore.getCookies();
            for(int i=0; i<cookies.size(); i++)
            {
                Cookie cookie = cookies.get(i);
                
                String szCookie = cookie.getName() + "=" + cookie.getValue();
                // Overwritten on each pass, so m_szCookie ends as the name=value of the store's
                // last cookie, for example B=2 after A=1 and B=2.
                m_szCookie = szCookie;
                // Each cookie is handed to the WebView under its own domain, so pages loaded in a
                // WebView from that domain share the session.
                cookieManager.setCookie(cookie.getDomain(), szCookie);
            }
            cookieManager.setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();
            
            // The status is read only after the body and cookies are handled, so GetErrorCode
            // stays 0 if one of those steps throws an IOException.
            StatusLine status = response.getStatusLine();
            if (status != null) {
                m_nStatusCode = status.getStatusCode();
            }
		} catch (HttpResponseException httpe) {
			JLogger.e("Fenvimex", httpe.toString(), httpe);
            // HttpResponseException carries the server status, so GetErrorCode can report, for
            // example, 404 even though no bytes are returned.
            m_nStatusCode = httpe.getStatusCode();
        } catch (IOException e) {
			JLogger.e("Fenvimex", e.toString(), e);
            m_nStatusCode = 0;
		}
        
        // Each call makes its own client, so shutting down its connection manager releases only
        // this request's connections.
        httpclient.getConnectionManager().shutdown();
        m_cHTTPPost = null;
        // Forces the next caller to call SetURL before SetParam.
        m_cNameValuePairs = null;
        
		JLogger.v("Platform", "HTTPManager: Status Code: " + m_nStatusCode);

        return abyResponse;
	}
	
	/**
	 * Copies the stream into memory in reads of at most 16384 bytes, adding each count to
	 * m_nBufSize. A 40000-byte body needs at least three reads and leaves m_nBufSize at 40000.
	 */
	private static byte[] convertStreamToByteArray(InputStream is) {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	 
	    // Read until the end of the stream
	    int nRead = 0;
	    byte[] data = new byte[16384];
	    m_nBufSize = 0;
	    try {
			while ((nRead = is.read(data, 0, data.length)) != -1) {
			   buffer.write(data, 0, nRead);
			   m_nBufSize += nRead;
			}
		    buffer.flush();
		} catch (Exception ex) {
			JLogger.d("Fenvimex", "Error: " + ex.getMessage());
			// On a read error it returns null, while m_nBufSize keeps the count of bytes read
			// before the failure.
			return null;
	    }
	 
	    return buffer.toByteArray();
	}
	
	/**
	 * u_t is added only when at least one other parameter was set, after a trailing '&'. With a=1,
	 * b=2 and nTime 255 the query is "?a=1&b=2&u_t=ff". On an exception it releases the connections
	 * and returns null before the parameter list is cleared.
	 */
	public static byte[] DoGet(int nTime)
	{
        HttpClient httpclient = new DefaultHttpClient();
        byte[] abyResponse = null;
        m_nStatusCode = 0;
        m_nBufSize = 0;

        // The base URL is used as given, and the query string is added only when parameters were
        // set.
        StringBuffer URL = new StringBuffer(m_strURL);
        if (m_cNameValuePairs != null && !m_cNameValuePairs.isEmpty())
        {
        	URL.append("?");
	        Iterator<NameValuePair> it = m_cNameValuePairs.iterator();
	        while (it.hasNext()) {
	        	NameValuePair obj = it.next();
	        	// Names and values are percent-encoded as UTF-8, so a space, '&' or '=' stays in its value.
	        	URL.append(Uri.encode(obj.getName()));
	        	URL.append("=");
	        	URL.append(Uri.encode(obj.getValue()));
	        	URL.append("&");
	        }
	    	// The time is written in lowercase hex without padding, so 4096 becomes 1000.
	    	URL.append("u_t=" + Integer.toHexString(nTime));
        }
        
        HttpGet httpget = null;
        
        try {
        	// Only the base URL is logged, not the query string.
        	JLogger.d("Fenvimex", "******** Sending To: " + m_strURL);
	    	httpget = new HttpGet(URL.toString());
        	// Execute HTTP Get Request
            HttpResponse response = httpclient.execute(httpget);
        	HttpEntity resEntity = response.getEntity();

        	        if (resEntity != null) {
    	            // Getting the content of the response
        	            InputStream is = resEntity.getContent();
    	            if (is != null) {
        	                abyResponse = convertStreamToByteArray(is);
        	            }
        	        }
            StatusLine status = response.getStatusLine();            	        
            if (status != null) {
                m_nStatusCode = status.getStatusCode();
            }
		} catch (HttpResponseException httpe) {
			JLogger.e("Fenvimex", httpe.toString());
            m_nStatusCode = httpe.getStatusCode();
			return null;
        } catch (Exception e) {
			JLogger.e("Fenvimex", e.getMessage());
            m_nStatusCode = 0;
			return null;
		} finally {
			// The connections are released whatever the outcome.
			httpclient.getConnectionManager().shutdown();
		}

        // Clearing these is reached only on success, so a failed GET leaves the parameters for a
        // retry without SetURL.
        m_cHTTPPost = null;
        m_cNameValuePairs = null;
        return abyResponse;
	}
	
	/**
	 * Posts the parameters and the byte array as one multipart form. It returns the HTTP status,
	 * or 0 if the parameters fail to encode or a non-HTTP failure is caught.
	 */
	public static int UploadData(byte[] ba) 
	{
        m_nStatusCode = 0;
        
        HttpClient httpclient = new DefaultHttpClient();
        // Pins this client to HTTP/1.1 for the upload.
        httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(m_strURL);
        
        MultipartEntity mpEntity = new MultipartEntity();

        try {
	        if (m_cNameValuePairs != null && !m_cNameValuePairs.isEmpty())
	        {
		        Iterator<NameValuePair> it = m_cNameValuePairs.iterator();
		        while (it.hasNext()) {
		        	NameValuePair obj = it.next();
		        	// Each parameter becomes its own UTF-8 text part under its name.
		        	mpEntity.addPart(obj.getName(), new StringBody(obj.getValue(), Charset.forName("UTF-8")));
		        }
		    }
        } catch (UnsupportedEncodingException ex) {
        	JLogger.d("Fenvimex", "failed to encode parameters for uploading to server: " + ex.getMessage());
        	return 0;
        }
        
        // The data goes in a part named game_file, with the filename game.dat and a generic binary
        // type.
        ContentBody cbFile = new ByteArrayBody(ba, "application/octet-stream", "game.dat");
        mpEntity.addPart("game_file", cbFile);

        httppost.setEntity(mpEntity);
        System.out.println("executing request " + httppost.getRequestLine( ));
        HttpResponse response;
		try {
			response = httpclient.execute(httppost);
		
	        HttpEntity resEntity = response.getEntity();

	        System.out.println(response.getStatusLine());
	        if (resEntity != null) {
	          // EntityUtils.toString reads the whole body to print it on standard output.
	          System.out.println(EntityUtils.toString(resEntity));
	        }
	        
	        if (resEntity != null) {
	          // Releases whatever remains of the entity so its connection can be freed before
	          // shutdown.
	          resEntity.consumeContent();
	        }
            StatusLine status = response.getStatusLine();            	        
            if (status != null) {
                m_nStatusCode = status.getStatusCode();
            }

		} catch (HttpResponseException httpe) {
			JLogger.e("Fenvimex", httpe.toString());
            m_nStatusCode = httpe.getStatusCode();
        } catch (Exception e) {
			JLogger.e("Fenvimex", e.getMessage());
            m_nStatusCode = 0;
		}

        httpclient.getConnectionManager().shutdown();
        // The parameter list is not cleared here, so the parameters stay for the next request
        // until SetURL runs.
        return m_nStatusCode;
	}
	
	public static int GetErrorCode()
	{
		// Status code of the last request, for example 200, or 0 after a failure that carries no
		// status.
		return m_nStatusCode;
	}
	
	public static int GetBufferSize()
	{
		// Bytes read by the last DoPost or DoGet body read; UploadData leaves the previous value.
		return m_nBufSize;
	}
}
