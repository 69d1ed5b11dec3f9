/*
 * Callback contract for Renren login and publish outcomes. RenrenMobileManager calls these on its
 * registered listener, and RenrenMgr implements them; a successful login passes an OAuth token.
 */
package com.fenvimex.RenrenConnect;

import org.scribe.model.Token;

/**
 *
 *
 * Event listener for Renren engagement
 *
 *
 */
public interface RenrenEventListener
{
    public abstract void onRenrenLoginSuccess(Token accessToken);
    public abstract void onRenrenLoginError();
    public abstract void onRenrenPublishUpdateSuccess();
    public abstract void onRenrenPublishUpdateError();
    public abstract void onRenrenPublishPhotoSuccess();
    public abstract void onRenrenPublishPhotoError();
}
