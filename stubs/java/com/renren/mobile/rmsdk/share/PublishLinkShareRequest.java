/*
 * Stand-in for the Renren mobile SDK (not served): a link share post. It needs a link and a title.
 */
package com.renren.mobile.rmsdk.share;

import com.renren.mobile.rmsdk.core.RequestBase;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;

public class PublishLinkShareRequest extends RequestBase<PublishLinkShareResponse>
{
	private final Builder m_cBuilder;

	private PublishLinkShareRequest(Builder cBuilder)
	{
		m_cBuilder = cBuilder;
	}

	/**
	 * This stub only checks the url and title and never reads the comment, thumbnail, description
	 * or from; nothing is posted to Renren, whose SDK sends the share there.
	 */
	@Override
	protected PublishLinkShareResponse execute(UserInfo cUser) throws RRException
	{
		if (m_cBuilder.m_strUrl == null || m_cBuilder.m_strUrl.length() == 0 || m_cBuilder.m_strTitle == null)
		{
			throw new RRException("link share needs a url and a title");
		}
		return new PublishLinkShareResponse(m_cBuilder.m_strUrl);
	}

	public static class Builder
	{
		private final String m_strUrl;
		private final String m_strTitle;
		private String m_strComment;
		private String m_strThumbUrl;
		private String m_strDesc;
		private int m_nFrom;

		public Builder(String strUrl, String strTitle)
		{
			m_strUrl = strUrl;
			m_strTitle = strTitle;
		}

		public Builder setComment(String strComment)
		{
			m_strComment = strComment;
			return this;
		}

		public Builder setThumbUrl(String strThumbUrl)
		{
			m_strThumbUrl = strThumbUrl;
			return this;
		}

		public Builder setDesc(String strDesc)
		{
			m_strDesc = strDesc;
			return this;
		}

		public Builder setFrom(int nFrom)
		{
			m_nFrom = nFrom;
			return this;
		}

		public PublishLinkShareRequest create()
		{
			return new PublishLinkShareRequest(this);
		}
	}
}
