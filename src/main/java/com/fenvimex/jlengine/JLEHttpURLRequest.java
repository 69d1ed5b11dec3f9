/*
 * Downloads a URL's body as text on whichever thread runs it, and reports the result to a
 * listener. run gets an open connection and stream from openConnection, which may follow a
 * redirect that changes protocol. It then records the MIME type and charset from Content-Type,
 * reads the body line by line into m_strData, and calls the completion or exception callback. The
 * reader, stream and connection are closed in finally. The getters are meant to be read from
 * within those callbacks.
 */
package com.fenvimex.jlengine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JLEHttpURLRequest implements Runnable {
   /**
    * 240000 ms, four minutes, applied only as the connect timeout.
    */
   private static final int            CONNECTION_TIME_OUT = 240000;
   private final String                m_strUrl;
   private String                      m_strMimeType;
   private String                      m_strEncoding;
   private String                      m_strData;
   /**
    * Must be set with setListener before run; with no listener, run returns without making a
    * request.
    */
   private JLEHttpURLRequestListener   m_cListener;

   protected JLEHttpURLRequest(final String strUrl) {
      m_strUrl = strUrl;
      m_cListener = null;
   }

   protected void setListener(final JLEHttpURLRequestListener cListener) {
      m_cListener = cListener;
   }

   @Override
   public void run() {
      if (m_cListener == null) {
         return;
      }

      HttpURLConnection cHttpConnection;
      cHttpConnection = null;
      InputStream cis;
      cis = null;
      InputStreamReader cisr;
      cisr = null;
      BufferedReader cbr;
      cbr = null;
      try {

         final Object[] cConnectionData;
         cConnectionData = openConnection(m_strUrl);
         cHttpConnection = (HttpURLConnection) cConnectionData[0];
         cis = (InputStream) cConnectionData[1];

         processContentType(cHttpConnection);

         cisr = new InputStreamReader(cis);
         cbr = new BufferedReader(cisr);
         String strInputLine;
         StringBuilder cDataBuilder;
         cDataBuilder = new StringBuilder();
         while (true) {
            strInputLine = cbr.readLine();
            if (strInputLine == null) {
               break;
            }
            // Every line, including the last, gets '\n', so CR/LF endings become '\n' and a body
            // without a trailing newline gains one.
            cDataBuilder.append(strInputLine).append('\n');
         }
         m_strData = cDataBuilder.toString();

         // An exception thrown by onHttpUrlRequestComplete is caught below and reported again
         // through onHttpUrlRequestException.
         m_cListener.onHttpUrlRequestComplete(this);
      } catch (final Exception cException) {
         try {
            // Any error thrown by the listener here is swallowed.
            m_cListener.onHttpUrlRequestException(this, cException);
         } catch (Throwable cThrowable) {}
      } finally {
         // Closes from the outermost wrapper inward; closeInput ignores null and swallows errors
         // from repeated closes.
         closeInput(cbr);
         closeInput(cisr);
         closeInput(cis);
         if (cHttpConnection != null) {
            closeConnection(cHttpConnection);
         }
      }
   }

   /**
    * Returns {connection, stream}. Retries the redirect's Location only when its protocol differs
    * from the one requested.
    */
   private static Object[] openConnection(final String strUrl) throws Exception {
      String strTryUrl;
      HttpURLConnection cHttpConnection;
      InputStream cis;
      int nResponseCode;

      strTryUrl = strUrl;
      cHttpConnection = null;
      cis = null;
      nResponseCode = -1;
      // Each pass either returns, sets strTryUrl to a redirect target, or sets it to null. When
      // the loop ends, the last status is thrown.
      while (strTryUrl != null) {
         try {
            final URL url;
            url = new URL(strTryUrl);
            cHttpConnection = (HttpURLConnection) url.openConnection();
            cHttpConnection.setConnectTimeout(CONNECTION_TIME_OUT);
            // For error statuses getInputStream throws before the code is read. A 404 therefore
            // ends the loop with "Status: -1".
            cis = cHttpConnection.getInputStream();
            nResponseCode = cHttpConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == nResponseCode) {
               // The caller takes over the connection and the stream
               return (new Object[]{cHttpConnection, cis});
            }

            final String strPrevUrl;
            strPrevUrl = strTryUrl;
            strTryUrl = null;
            if (strPrevUrl.startsWith("http")) {
               // Retry with the redirect's Location, but only across a protocol change, which
               // HttpURLConnection does not follow (its getURL() stays the URL requested)
               final String strRedirectUrl;
               // The Location header is resolved against the connection's URL, so relative
               // locations become absolute.
               strRedirectUrl = new URL(cHttpConnection.getURL(), cHttpConnection.getHeaderField("Location")).toExternalForm();

               if (!hasSameSecurity(strPrevUrl, strRedirectUrl)) {
                  strTryUrl = strRedirectUrl;
               }
            }
         } catch (final Throwable cThrowable) {
            strTryUrl = null;
         }
         // Also runs after a caught Throwable, releasing this attempt's stream and connection
         // before any retry.
         closeInput(cis);
         closeConnection(cHttpConnection);
      }

      throw new Exception("Status: " + nResponseCode);
   }

   /**
    * Only the http: and https: prefixes count as a match; any other scheme on either side counts
    * as different.
    */
   private static boolean hasSameSecurity(final String strOriginalUrl, final String strRedirectUrl) {
      return (strOriginalUrl.startsWith("http:") && strRedirectUrl.startsWith("http:")) ||
            (strOriginalUrl.startsWith("https:") && strRedirectUrl.startsWith("https:"));
   }

   private static final String CONTENT_TYPE_CHARSET = "charset=";
   /**
    * "Text/HTML; Charset=ISO-8859-1" gives the MIME type "Text/HTML" (case kept) and the encoding
    * "iso-8859-1" (lowercased). The last charset parameter wins. Missing values fall back to
    * text/plain and utf-8.
    */
   private void processContentType(final HttpURLConnection cHttpConnection) {
      m_strMimeType = null;
      m_strEncoding = null;

      final String strRawContentType = cHttpConnection.getContentType();
      final String strContentType;
      strContentType = strRawContentType == null ? null : strRawContentType.trim();
      if (strContentType != null && strContentType.length() > 0) {
         final String[] astrValues;
         astrValues = strContentType.split(";");
         m_strMimeType = astrValues[0].trim();

         for (int nIndex = 1; astrValues.length > nIndex; nIndex++) {
            final String value;
            value = astrValues[nIndex].trim().toLowerCase();
            if (value.startsWith(CONTENT_TYPE_CHARSET)) {
               m_strEncoding = value.substring(CONTENT_TYPE_CHARSET.length());
            }
         }
      }

      if (m_strMimeType == null) {
         m_strMimeType = "text/plain";
      }

      if (m_strEncoding == null) {
         m_strEncoding = "utf-8";
      }
   }

   /**
    * Closes a Reader or InputStream, swallowing any error; null and other types are ignored.
    */
   private static void closeInput(final Object cInput) {
      if (cInput instanceof Reader) {
         try {
            ((Reader) cInput).close();
         } catch (Throwable cThrowable) {}
      } else if (cInput instanceof InputStream) {
         try {
            ((InputStream) cInput).close();
         } catch (Throwable cThrowable) {}
      }
   }

   private static void closeConnection(final HttpURLConnection cHttpConnection) {
      if (cHttpConnection != null) {
         try {
            cHttpConnection.disconnect();
         } catch (Throwable cThrowable) {}
      }
   }

   protected String getUrl() {
      return m_strUrl;
   }

   protected String getMimeType() {
      return m_strMimeType;
   }

   protected String getEncoding() {
      return m_strEncoding;
   }

   protected String getData() {
      return m_strData;
   }

}
