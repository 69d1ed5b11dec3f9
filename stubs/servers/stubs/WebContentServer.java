/*
 * Stand-in for the outside web hosts the app downloads from: the promo description file, the
 * pages shown in the custom and basic web views, and the images of ImageDownloaderTask. A
 * loopback HTTP server (LoopbackServer) that serves the files put into it by path and answers 404
 * for any other path; it counts the requests per path.
 */
package stubs;

import java.io.IOException;

public final class WebContentServer extends LoopbackServer
{
	public WebContentServer() throws IOException
	{
		start();
	}

	/** Serves body at path ("/name") with the given Content-Type; returns the file's URL. */
	public String put(String path, String type, byte[] body)
	{
		route(path.substring(1), request -> new Response(200, type, body));
		return url(path);
	}

	public String url(String path)
	{
		return url() + path.substring(1);
	}

	/** How many requests reached path. */
	public int hits(String path)
	{
		return requests(path.substring(1)).size();
	}
}
