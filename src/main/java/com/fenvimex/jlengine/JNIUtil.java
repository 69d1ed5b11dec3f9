/*
 * Keeps calls into native code behind a static active flag. initialize sets the flag and sends
 * device details, terminate clears it, and sendMessageSafely forwards a message only while the
 * flag is set. One static lock covers all three, so no message is sent while terminate runs.
 */
package com.fenvimex.jlengine;

import android.os.Build;

final class JNIUtil
{
    private static final Object s_cSyncLock = new Object();
    
    private static boolean s_bActive = false;
    
    
    static public void initialize()
    {
        synchronized (s_cSyncLock) {
            s_bActive = true;
            
            try {
                // SDK_INT goes as a decimal string, so 21 becomes "21"; any failure is ignored and
                // the flag stays set.
                SetDeviceInformation(String.valueOf(Build.VERSION.SDK_INT), Build.MODEL);
            }
            catch (final Throwable cThrowable) {
                // Do nothing, just ignore the error
            }
        }
    }
    
    static public void terminate()
    {
        synchronized (s_cSyncLock) {
            s_bActive = false;
        }
    }
    
    static public void sendMessageSafely(final long nodeAddressPtr, final long funcAddress, String str) {
        synchronized (s_cSyncLock) {
            if (s_bActive) {
                SendMessage(nodeAddressPtr, funcAddress, str);
            }
        }
    }
    
    static native public void SendMessage(final long nodeAddressPtr, final long funcAddress, String str);
    static native public void SetDeviceInformation(String systemVersion, String model);
    
    /**
     * Cuts at the last period: "a.b.png" gives "a.b", a name without a period comes back
     * unchanged, and ".png" gives an empty string.
     */
    static public String removeFileExtension(String fileName)
    {
        int nLastPeriodIndex = fileName.lastIndexOf('.');

        if(nLastPeriodIndex >= 0)
            return fileName.substring(0, nLastPeriodIndex);
        else
            return fileName;
    }    
}
