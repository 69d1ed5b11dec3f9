/*
 * Loopback stand-in for the analytics collection server that Analytics.initURL names: takes the
 * JSON batches the Localytics session posts (answers 200, so the batch counts as taken) and keeps
 * each event for the caller to read. Started by the tests and the start command on a free port.
 */
package com.fenvimex.servers;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AnalyticsServer
{
	private final HttpServer m_cServer;
	private final BlockingQueue<JSONObject> m_cEvents = new LinkedBlockingQueue<JSONObject>();

	public AnalyticsServer() throws IOException
	{
		m_cServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_cServer.createContext("/", exchange -> {
			try (InputStream cIn = exchange.getRequestBody())
			{
				final JSONArray cBatch = new JSONArray(new String(cIn.readAllBytes(), StandardCharsets.UTF_8));
				for (int i = 0; i < cBatch.length(); i++)
				{
					m_cEvents.add(cBatch.getJSONObject(i));
				}
				exchange.sendResponseHeaders(200, -1);
			}
			catch (Exception e)
			{
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		m_cServer.start();
	}

	/** The URL to hand to Analytics.initURL. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + m_cServer.getAddress().getPort() + "/events";
	}

	/** The next event received, waiting up to the given seconds; null if none came. */
	public JSONObject nextEvent(long lSeconds) throws InterruptedException
	{
		return m_cEvents.poll(lSeconds, TimeUnit.SECONDS);
	}

	public void stop()
	{
		m_cServer.stop(0);
	}
}
