/*
 * Stand-in for the Renren mobile SDK (not served): the answer to a link share post.
 */
package com.renren.mobile.rmsdk.share;

public class PublishLinkShareResponse
{
	private final String m_strUrl;

	PublishLinkShareResponse(String strUrl)
	{
		m_strUrl = strUrl;
	}
}
