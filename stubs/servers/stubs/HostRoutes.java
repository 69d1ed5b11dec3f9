/*
 * Stand-in for the name lookup of outside hosts: sends the http and https URLs of a named host to a
 * loopback stand-in server (plain http on 127.0.0.1), on the host's side, so product code keeps its
 * URLs. The JVM takes one URLStreamHandlerFactory only: install() sets it once per JVM, and the
 * routes live in system properties, so copies of this class in other class loaders share them.
 * A routed connection carries X-Forwarded-Proto and X-Forwarded-Host, as a reverse proxy's would,
 * so the stand-in can rebuild the URL the caller named (OAuth signs it).
 */
package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

public final class HostRoutes
{
	private static final String PREFIX = "stubs.route.";
	private static final String INSTALLED = "stubs.routes.installed";

	private HostRoutes()
	{
	}

	/** Routes http and https URLs of strHost to 127.0.0.1:nPort. */
	public static synchronized void route(String strHost, int nPort)
	{
		install();
		System.setProperty(PREFIX + strHost.toLowerCase(Locale.ROOT), Integer.toString(nPort));
	}

	/** Sets the routing factory once per JVM; later calls do nothing. */
	public static synchronized void install()
	{
		if (System.getProperty(INSTALLED) != null) {
			return;
		}
		try {
			// URLs made before the factory keep the JDK's own handlers, which serve every other host.
			final URL cHttp = new URL("http://localhost/");
			final URL cHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(strProtocol -> "http".equals(strProtocol) ? new Router(cHttp, cHttp, 80)
					: "https".equals(strProtocol) ? new Router(cHttps, cHttp, 443) : null);
		} catch (MalformedURLException cError) {
			throw new IllegalStateException(cError);
		}
		System.setProperty(INSTALLED, "true");
	}

	private static final class Router extends URLStreamHandler
	{
		private final URL m_cDefault;
		private final URL m_cHttp;
		private final int m_nDefaultPort;

		Router(URL cDefault, URL cHttp, int nDefaultPort)
		{
			m_cDefault = cDefault;
			m_cHttp = cHttp;
			m_nDefaultPort = nDefaultPort;
		}

		@Override
		protected URLConnection openConnection(URL cUrl) throws IOException
		{
			return openConnection(cUrl, null);
		}

		@Override
		protected URLConnection openConnection(URL cUrl, Proxy cProxy) throws IOException
		{
			final String strPort = System.getProperty(PREFIX + cUrl.getHost().toLowerCase(Locale.ROOT));
			if (strPort == null) {
				// Not routed: the JDK's handler of the same protocol (inherited from the context URL).
				final URL cSame = new URL(m_cDefault, cUrl.toExternalForm());
				return cProxy == null ? cSame.openConnection() : cSame.openConnection(cProxy);
			}
			final URLConnection cConnection = new URL(m_cHttp, "http://127.0.0.1:" + strPort + cUrl.getFile()).openConnection(Proxy.NO_PROXY);
			cConnection.setRequestProperty("X-Forwarded-Proto", cUrl.getProtocol());
			cConnection.setRequestProperty("X-Forwarded-Host", cUrl.getAuthority());
			return cConnection;
		}

		@Override
		protected int getDefaultPort()
		{
			return m_nDefaultPort;
		}
	}
}
