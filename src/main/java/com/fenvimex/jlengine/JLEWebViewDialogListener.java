/*
 * Callbacks a JLEWebViewDialog fires when shown and after teardown.
 */
package com.fenvimex.jlengine;

public interface JLEWebViewDialogListener {
    
    void onShow(JLEWebViewDialog cWebViewDialog);
    
    void onDismiss(JLEWebViewDialog cWebViewDialog);
    
}
