/*
 * Stand-in for the Renren mobile SDK (not served): a photo upload. It reads the photo file; a file that
 * cannot be read fails the request.
 */
package com.renren.mobile.rmsdk.photos;

import com.renren.mobile.rmsdk.core.RequestBase;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadBinPhotoRequest extends RequestBase<UploadBinPhotoResponse>
{
	private final Builder m_cBuilder;

	private UploadBinPhotoRequest(Builder cBuilder)
	{
		m_cBuilder = cBuilder;
	}

	/**
	 * This stub only reads the file to count its bytes and never reads the caption or from;
	 * nothing reaches Renren, whose SDK uploads the photo to its servers.
	 */
	@Override
	protected UploadBinPhotoResponse execute(UserInfo cUser) throws RRException
	{
		long nSize = 0;
		byte[] abyBuffer = new byte[8192];
		try (FileInputStream cIn = new FileInputStream(m_cBuilder.m_cFile))
		{
			int nRead;
			while ((nRead = cIn.read(abyBuffer)) > 0)
			{
				nSize += nRead;
			}
		}
		catch (IOException e)
		{
			throw new RRException("photo not readable: " + e.getMessage());
		}
		if (nSize == 0)
		{
			throw new RRException("empty photo");
		}
		return new UploadBinPhotoResponse(nSize);
	}

	public static class Builder
	{
		private final File m_cFile;
		private String m_strCaption;
		private int m_nFrom;

		public Builder(File cFile)
		{
			m_cFile = cFile;
		}

		public Builder setCaption(String strCaption)
		{
			m_strCaption = strCaption;
			return this;
		}

		public Builder setFrom(int nFrom)
		{
			m_nFrom = nFrom;
			return this;
		}

		public UploadBinPhotoRequest create()
		{
			return new UploadBinPhotoRequest(this);
		}
	}
}
