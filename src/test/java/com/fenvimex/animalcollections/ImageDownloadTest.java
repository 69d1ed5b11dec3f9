package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.fenvimex.util.ImageDownloaderTask;

import org.junit.After;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.WebContentServer;

/** Job 13: ImageDownloaderTask fetches a bitmap over HTTP and reports one callback. */
public class ImageDownloadTest extends AppTestBase
{
	private WebContentServer m_server;

	@Override
	protected void beforeStart() throws Exception
	{
		m_server = new WebContentServer();
	}

	@After
	public void stopServer()
	{
		m_server.stop();
	}

	/** Downloads the URL and returns the callbacks the listener got. */
	private static List<String> download(String strUrl)
	{
		final List<String> calls = new ArrayList<String>();
		new ImageDownloaderTask().StartDownload(strUrl, new ImageDownloaderTask.ImageDownloaderListener()
		{
			@Override
			public void onComplete(Bitmap response)
			{
				calls.add("complete " + response.getWidth() + "x" + response.getHeight());
			}

			@Override
			public void onMalformedURLException(MalformedURLException e)
			{
				calls.add("malformed");
			}

			@Override
			public void onIOException(IOException e)
			{
				calls.add("io");
			}
		});
		return calls;
	}

	@Test
	public void bitmapFromServerReachesOnComplete() throws Exception
	{
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		final String url = m_server.put("/banner.png", "image/png", png.toByteArray());
		assertEquals(List.of("complete 3x2"), download(url));
	}

	@Test
	public void badUrlAndMissingImageReachTheirErrorCallbacks()
	{
		assertEquals(List.of("malformed"), download("no-scheme/banner.png"));
		assertEquals(List.of("io"), download(m_server.url("/missing.png")));
	}
}
