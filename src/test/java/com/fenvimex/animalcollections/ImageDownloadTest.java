/*
 * Runs ImageDownloaderTask.StartDownload against local HTTP servers and records which listener
 * callback fires. download() gathers the callbacks in a list and returns it as soon as
 * StartDownload returns, so every assert relies on the callback having run by then. A
 * WebContentServer made in beforeStart and stopped after each test serves stored bodies;
 * downloadFromKeepAliveSocket answers on a raw socket instead, to see whether the client closes
 * its side.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fenvimex.util.ImageDownloaderTask;

import org.junit.After;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.WebContentServer;

/** ImageDownloaderTask fetches a bitmap over HTTP and reports one callback. */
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
		// Each test expects exactly one entry here per download.
		final List<String> calls = new ArrayList<String>();
		new ImageDownloaderTask().StartDownload(strUrl, new ImageDownloaderTask.ImageDownloaderListener()
		{
			@Override
			public void onComplete(Bitmap response)
			{
				// The size is recorded so the assert proves the bitmap was decoded, e.g. "complete
				// 3x2".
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
		// A 3 by 2 RGB image encoded as PNG; decoding it must give "complete 3x2".
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		final String url = m_server.put("/banner.png", "image/png", png.toByteArray());
		assertEquals(List.of("complete 3x2"), download(url));
	}

	/**
	 * Answers one download on a plain socket with a keep-alive response and checks that the client
	 * closed the connection once the download returned; gives the callbacks.
	 */
	private static List<String> downloadFromKeepAliveSocket(String strStatus, byte[] abyBody) throws Exception
	{
		// Port 0 takes any free port, with a backlog of one, on loopback only.
		try (ServerSocket cServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server side runs on another thread, since download() blocks the test thread
			// until the response is read.
			final CompletableFuture<Boolean> cClosed = CompletableFuture.supplyAsync(() -> {
				try (Socket cSocket = cServer.accept()) {
					// A 5 s read timeout makes a client that never closes end in an IOException,
					// hence false, instead of hanging.
					cSocket.setSoTimeout(5000);
					final BufferedReader cIn = new BufferedReader(new InputStreamReader(cSocket.getInputStream(), StandardCharsets.US_ASCII));
					// Skips the request headers up to the blank line; the request has no body to
					// read.
					while (!cIn.readLine().isEmpty()) {
					}
					final OutputStream cOut = cSocket.getOutputStream();
					// An exact Content-Length plus a Keep-Alive header leaves the connection
					// reusable, so only the client closing it ends the exchange.
					cOut.write(("HTTP/1.1 " + strStatus + "\r\nContent-Type: image/png\r\nContent-Length: " + abyBody.length
							+ "\r\nKeep-Alive: timeout=60\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					cOut.write(abyBody);
					cOut.flush();
					// read() gives -1 only after the client has closed its side; true therefore
					// means closed.
					return cIn.read() == -1;
				} catch (IOException e) {
					return false;
				}
			});
			final List<String> calls = download("http://127.0.0.1:" + cServer.getLocalPort() + "/banner.png");
			// Waits up to 10 s for the server thread's verdict.
			assertTrue("connection left open", cClosed.get(10, TimeUnit.SECONDS));
			return calls;
		}
	}

	@Test
	public void downloadClosesItsConnection() throws Exception
	{
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		assertEquals(List.of("complete 3x2"), downloadFromKeepAliveSocket("200 OK", png.toByteArray()));
		// A 404 with a body must give the io callback and must still close the connection.
		assertEquals(List.of("io"), downloadFromKeepAliveSocket("404 Not Found", "no image".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void badUrlAndMissingImageReachTheirErrorCallbacks()
	{
		// No scheme, so the URL cannot be parsed and only onMalformedURLException fires.
		assertEquals(List.of("malformed"), download("no-scheme/banner.png"));
		// A path never put on the server answers with an error status, reported as io.
		assertEquals(List.of("io"), download(m_server.url("/missing.png")));
	}
}
