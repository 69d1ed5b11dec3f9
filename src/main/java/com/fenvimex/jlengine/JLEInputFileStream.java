/*
 * Reads an Android asset as a byte stream while tracking how many bytes have been read and, when
 * it can, the asset's total size, so that reads can be clamped and the end of the stream detected.
 * Every instance shares one static context, set by Initialize and cleared by Terminate, and every
 * operation fails or returns zero while it is missing. open must succeed before read, skip, rewind
 * or the position queries are useful. It gets the size either from a 4-byte little-endian header
 * at the start of the stream, when the global flag is set, or from the asset's file descriptor,
 * falling back to available(). The start of the data is marked so that rewind can reset to it, and
 * rewind otherwise closes and reopens the same path.
 */
package com.fenvimex.jlengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JLEInputFileStream
{
	/**
	 * Marks a URI as an asset path; isAsset compares the first ASSET_PREFIX_LEN characters against
	 * it and getAssetPathFromFullPath strips them.
	 */
	public static final String ASSET_PREFIX = "a:";
	public static final int ASSET_PREFIX_LEN = ASSET_PREFIX.length();

	/**
	 * Shared by all instances; while null, open, read, rewind, skip and the queries all take their
	 * failure branch.
	 */
	private static Context s_cContext = null;
	/**
	 * When true, open expects every stream to begin with a 4-byte little-endian length and
	 * consumes it before any data is returned.
	 */
	private static boolean s_bFileSize = false; 

	private String m_strPath = null;
	private InputStream m_cInputStream = null;
	/**
	 * Counts only bytes returned by read since the last open or rewind, so any header is excluded.
	 */
	private long m_lBytesRead = 0;
	private long m_lStreamSize = 0;
	/**
	 * True only when m_lStreamSize is exact, either from the header or from the file descriptor;
	 * read clamping and isEndOfStream depend on it.
	 */
	private boolean m_bFileSize = false;

	public static void Initialize(final Context cContext, boolean bEnableFileSizeIncluded)
	{
		s_cContext = cContext;
		EnableFileSizeIncluded(bEnableFileSizeIncluded);
	}

	public static void Terminate()
	{
		s_cContext = null;
	}
	
	public static void EnableFileSizeIncluded(boolean bEnable)
	{
		s_bFileSize = bEnable;
	}

	private static boolean isContextOrAssetsNull()
	{
		return (null == s_cContext) || (null == s_cContext.getAssets());
	}
	
	private boolean isInputStreamNull()
	{
		return (null == m_cInputStream);
	}
	
	public final boolean open(final String strPath, boolean bEnableFileSize)
	{
		// Local copy of the global flag for this file.
		boolean bFileSize = s_bFileSize; 

		boolean bResult = false;
		// An instance holds a single stream at a time, so close must run before a second open, or
		// that open is refused.
		if( (!isContextOrAssetsNull()) && (isInputStreamNull()) && (null != strPath) )
		{
			// Get input stream for InputStream.
			bResult = openAssets(strPath);
			
			if(false == bResult)
			{
				// openAssets already closes on failure, so a stream still present here gets closed
				// below as well.
				if(null != m_cInputStream)
				{
					DebugTrace.Error("JLEInputFileStream::open : Failed to open file but stream is not NULL!!!");
				}
				// Release resources
				close();
			}
			else
			{
				if( bFileSize )
				{
					// Read file size from InputStream
					long lFileSize = 0;
					// Worked example: the bytes 0x10, 0x27, 0x00, 0x00 combine to 0x2710, which is
					// 10000 bytes of data after the header.
					final byte[] byBuffer = new byte[4];
					try
					{
						int nReadBytes = m_cInputStream.read(byBuffer, 0, byBuffer.length);
						// A header shorter than four bytes makes open fail and release the stream.
						if( nReadBytes != byBuffer.length )
						{
							DebugTrace.Error("JLEInputFileStream::open : Failed to read file size" + strPath);
							close();
							return false;
						}
						lFileSize = ( ( byBuffer[0] & 0x000000FF ) <<  0) | 
									( ( byBuffer[1] & 0x000000FF ) <<  8) | 
									( ( byBuffer[2] & 0x000000FF ) << 16) | 
									( ( byBuffer[3] & 0x000000FF ) << 24);
						
					}
					catch (IOException e)
					{
						if( JLEConstant.DEBUG )
						{
							e.printStackTrace();
							DebugTrace.Error("JLEInputFileStream::open : Failed to read file size" + strPath);
						}
						close();
						return false;
					}
					m_lStreamSize = lFileSize;
				}
				else
				{
					// Get the file size from AssetFileDescriptor, or from the stream
					// when the asset cannot be opened as a file descriptor.
					AssetFileDescriptor assetFileDescriptor = null;
					AssetManager assetManager = s_cContext.getAssets();
					long lFileSize = 0;

			        try
			        {
			            // openFd throws for assets stored compressed in the package; the throwable
			            // is swallowed, so the descriptor stays null and the size comes from the
			            // stream instead.
			            assetFileDescriptor = assetManager.openFd(strPath);
			        }
			        catch(Throwable e)
			        {
			        	// Do nothing
			        }
			        
			        // The descriptor length is the exact asset size, so clamping is turned on here
			        // even when the global header flag is off.
			        if( assetFileDescriptor != null )
			        {			            lFileSize = assetFileDescriptor.getLength();
			        	// Assume UncompressedData is supported
			        	bFileSize = true;
			        	m_lStreamSize = lFileSize;
			        	try
			        	{
			        		// Only its length was wanted.
			        		assetFileDescriptor.close();
			        	}
			        	catch (Throwable e)
			        	{
			        	}
			        }
			        else
			        {
			            try
						{
							// available() only estimates how many bytes can be read without
							// blocking, so m_bFileSize stays false and reads are not clamped;
							// after an exception the size stays 0.
							lFileSize = m_cInputStream.available();
							DebugTrace.Info("Get File size from stream");
						}
						catch (IOException e)
						{
							if( JLEConstant.DEBUG )
							{
								e.printStackTrace();
							}
						}
			        	m_lStreamSize = lFileSize;
			        }

				}

				// The mark is set after any header, with a read limit equal to what is available,
				// so a later reset lands on the first data byte.
				if( m_cInputStream.markSupported() )
				{
					final int nAvailable;
					try
					{
						nAvailable = m_cInputStream.available();
						m_cInputStream.mark(nAvailable);
					}
					catch (IOException e)
					{
						if( JLEConstant.DEBUG )
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					DebugTrace.Warning("JLEInputFileStream::open : This stream does not support mark ! " + strPath);
				}
				
				// State is committed only once the stream and size are ready, and the count
				// restarts at zero.
				m_strPath	= strPath;
				m_lBytesRead= 0;
				m_bFileSize = bFileSize;
				
				bResult = true;
			}
		}
		else
		{
			DebugTrace.Error("JLEInputFileStream::open : Failed to open " + strPath + " context="+ s_cContext + " assetManager="+ (null != s_cContext ? s_cContext.getAssets() : null));
		}
		
		return bResult;
	}

	/**
	 * Opens in streaming mode; on failure close leaves the stream field null so the caller can
	 * detect it.
	 */
	private boolean openAssets(final String strPath)
	{
		boolean bResult = false;
		try
		{
			m_cInputStream = s_cContext.getAssets().open(strPath, AssetManager.ACCESS_STREAMING);
			bResult = true;
		}
		catch (Throwable e)
		{
			DebugTrace.Error("JLEInputFileStream::openAssets : failed to open " + strPath + " : " + e);
			// Release resources
			close();
		}
		return bResult;
	}

	// 内部ストレージからファイルオープン
	private boolean openInternalStorage(final String strFileName)
	{
		boolean bResult = false;
		try
		{
			m_cInputStream = s_cContext.openFileInput(strFileName);
			bResult = true;
		}
		catch (Throwable e)
		{
			// Release resources
			close();
		}
		return bResult;
	}

	// 外部ストレージからファイルオープン
	private boolean openExternalStorage(final String strFileName)
	{
		boolean bResult = false;
		if( JLESystem.isExternalStorageReadable() )
		{
			try
			{
				File cFile = new File(Environment.getExternalStorageDirectory(), strFileName);
				if( cFile.exists() && !(cFile.isDirectory()) && cFile.isFile() && cFile.canRead() )
				{
					m_cInputStream = new FileInputStream(cFile);
					bResult = true;
				}
			}
			catch (Throwable e)
			{
				// Release resources
				close();
			}
		}
		return bResult;
	}

	/**
	 * 終了する
	 * 
	 */
	public final void close()
	{
		if( null != m_cInputStream)
		{
			try
			{
				m_cInputStream.close();
				m_cInputStream = null;
			}
			catch (Throwable e)
			{
				// Do nothing.
			}
		}
	}

	/**
	 * Returns the number of bytes actually read, or 0 for an invalid state, a null buffer, a zero
	 * size, the end of the data or an error; it never returns -1.
	 */
	public final int read(byte[] cBuffer, int nSize)
	{
		int nReadBytes = 0;
		
		if ( (!isContextOrAssetsNull()) && (!isInputStreamNull()) && (null != cBuffer) && (0 != nSize) )
		{
			// Clamp the read size to the known stream size.
			if(m_bFileSize)
			{
				// Example: with a size of 100, 90 bytes already read and a request for 32, nSize
				// becomes 10; once 100 bytes have been read it becomes 0 and read returns at once.
				if( m_lStreamSize < (m_lBytesRead + nSize) )
				{
					nSize = (int)(m_lStreamSize - m_lBytesRead);
				}
				
				if( nSize <= 0 )
				{
					return 0;
				}
			}

			try
			{
				nReadBytes = m_cInputStream.read(cBuffer, 0, nSize);
			}
			catch(Throwable t)
			{
				DebugTrace.Error("exception occured when reading stream : " + t);
				return 0;
			}
			
			// InputStream signals the end with -1, which is mapped to 0 so callers see a single
			// end value.
			if( -1 == nReadBytes )
			{
				DebugTrace.Error("Invalid read size : " + nReadBytes + " when reading " + nSize + " "  + m_lBytesRead + " " + m_bFileSize + " "+ m_lStreamSize);
				return 0;
			}
			m_lBytesRead += nReadBytes;


			// Debug-only check for streams whose size came from the available() estimate.
			if( JLEConstant.DEBUG && (!m_bFileSize) && (m_lStreamSize < m_lBytesRead) )
			{
				DebugTrace.Error("Buffer over read. Stream size : " + m_lStreamSize + "Actual read size:" + m_lBytesRead );
				try
				{
					DebugTrace.Error("Remain size:" + m_cInputStream.available());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		}
		
		return nReadBytes;
	}

	/**
	 * reset returns to the mark taken in open and the count restarts; if reset throws or marks are
	 * unsupported, the saved path is reopened, which reruns the size logic.
	 */
	public final boolean rewind()
	{
		boolean bResult = false;
		
		if( (!isContextOrAssetsNull()) && (!isInputStreamNull()) )
		{
		    if ( m_cInputStream.markSupported() )
		    {
		        try 
		        {
		            m_cInputStream.reset();
		            bResult = true;
		            m_lBytesRead = 0;
		        } catch (IOException e)
		        {
		            close();
		            bResult = open(m_strPath, m_bFileSize);
		        }
		    }
		    else
		    {
		        close();
		        bResult = open(m_strPath, m_bFileSize);
		    }
		}
		else
		{
			bResult = false;
			DebugTrace.Error("rewind() Invalid stream!!");
		}
		return bResult;
	}

	/**
	 * Returns the count reported by InputStream.skip, or 0 without a stream or on error;
	 * m_lBytesRead is not changed, so getCurrentPosition excludes skipped bytes.
	 */
	public final long skip(long lPosition)
	{
		long lResult = 0;
		
		if( (!isContextOrAssetsNull()) && (!isInputStreamNull()) )
		{
			try
			{
				lResult = m_cInputStream.skip(lPosition);
			}
			catch (Throwable e)
			{
				// Do nothing.
			}
		}
		
		return lResult;
	}
	
	public final long getCurrentPosition()
	{
		long lResult = 0;
		
		if( (!isContextOrAssetsNull()) && (!isInputStreamNull()) )
		{
			lResult = m_lBytesRead;
		}
		
		return lResult;
	}
	
	/**
	 * With an exact size, the end is reached when the count reaches it; otherwise the end is
	 * reached when available() reports 0 or throws. Without a stream it returns false.
	 */
	public final boolean isEndOfStream()
	{
		boolean bResult = true;
		
		if( (!isContextOrAssetsNull()) && (!isInputStreamNull()) )
		{
			if (m_bFileSize)
			{
				if (m_lStreamSize > m_lBytesRead)
				{
					bResult = false;
				}
				else
				{
					bResult = true;
				}
			}
			else
			{
				try
				{
					final int nAvailable = m_cInputStream.available();
					bResult = (0 == nAvailable);
				}
				catch (IOException e)
				{
					if( JLEConstant.DEBUG )
					{
						DebugTrace.Error("isEndOfStream() : Failed to call InpuStream::available. Assuming the end of stream.\n");
						e.printStackTrace();
					}
					bResult = true;
				}
			}
		}
		else
		{
			DebugTrace.Error("isEndOfStream() : Invalid stream status!! " + m_cInputStream);
			bResult = false;
		}
		
		return bResult;
	}

	/**
	 * Returns 0 whenever the size is not exact, even if an estimate from available() was recorded.
	 */
	public final long getFileLength()
	{
		return m_bFileSize ? m_lStreamSize : 0;
	}
	
	/**
	 * At least one character must follow the prefix: "a:" alone gives false, while "a:x" gives
	 * true.
	 */
	public static boolean isAsset(String uri)
	{
		if (uri != null && uri.length() > ASSET_PREFIX_LEN)
		{
			return ASSET_PREFIX.equals(uri.subSequence(0, ASSET_PREFIX_LEN));
		}
		return false;
	}
	
	/**
	 * Example: "a:data/x.bin" gives "data/x.bin"; a null or non-asset URI gives null.
	 */
	public static String getAssetPathFromFullPath(String uri)
	{
		if ( isAsset(uri) )
		{
			return uri.subSequence(ASSET_PREFIX_LEN, uri.length()).toString();
		}
		else
		{
			return null;
		}
	}

}
