/*
 * Stand-in for com.weibo.net.WeiboDialogListener of the Sina Weibo Android SDK: how the log-in
 * dialog answers.
 */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	public void onComplete(Bundle values);
	public void onWeiboException(WeiboException e);
	public void onError(DialogError e);
	public void onCancel();
}
