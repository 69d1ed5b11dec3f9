package com.fenvimex.WeiboConnect;

/**
 * <p>
 * {@code WeiboEvents} connects some events of {@link WeiboMgr} to native.
 */
public class WeiboEvents {

    /**
    * Called when Weibo successfully logged in.
    */
    public static native void OnLoginSucceed();

    /**
     * Called when Weibo failed to login.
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
