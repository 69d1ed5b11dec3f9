/*
 * Stand-in for the Renren mobile SDK (not served): the answer to a photo upload.
 */
package com.renren.mobile.rmsdk.photos;

public class UploadBinPhotoResponse
{
	private final long m_nSize;

	UploadBinPhotoResponse(long nSize)
	{
		m_nSize = nSize;
	}
}
