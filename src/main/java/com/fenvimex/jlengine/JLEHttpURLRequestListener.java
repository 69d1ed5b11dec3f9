/*
 * Callbacks that JLEHttpURLRequest.run uses to report either the fetched data or the exception
 * that stopped it.
 */
package com.fenvimex.jlengine;

public interface JLEHttpURLRequestListener {
   public void onHttpUrlRequestException(final JLEHttpURLRequest cRequest, final Exception cException);
   public void onHttpUrlRequestComplete(final JLEHttpURLRequest cRequest);
}
