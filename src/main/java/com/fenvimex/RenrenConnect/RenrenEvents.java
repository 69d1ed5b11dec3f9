package com.fenvimex.RenrenConnect;

/**
 * <p>
 * {@code RenrenEvents} connects some events of {@link RenrenMgr} to native.
 */
public class RenrenEvents {

    /**
    * Called when Renren successfully logged in.
    */
    public static native void OnLoginSucceed();

    /**
     * Called when Renren failed to login.
     */
    public static native void OnLoginFailed();

   /**
     * Called when feed successfully published.
     */
    public static native void OnPublishFeedSucceed();

    /**
     * Called when feed failed to publish.
     */
    public static native void OnPublishFeedFailed();

    /**
     * Called when photo successfully published.
     */
    public static native void OnPublishPhotoSucceed();

    /**
     * Called when photo failed to publish.
     */
    public static native void OnPublishPhotoFailed();
}
