package com.garneria.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the tracking server (HTTP): stores and logs the reports sent to b.php, answers the
 * first report (type=config) with a CONFIG line built from stubs/host/data/tracking.properties,
 * takes the config acknowledgement and the device name lookups on d.php (names from the
 * registered-device list in the same file, "nf" for any other device). Later replies are "OK" or
 * a command queued with command(), handed out once.
 */
public class TrackingServer implements HttpHandler
{
	public static final int PORT = Integer.getInteger("sattrack.tracking.port", 23580);

	/** Every report stored, as its query string. */
	public final List<String> reports = new Vector<String>();
	public final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<String>();
	private final File settings;

	public TrackingServer(File settings, int port) throws IOException
	{
		this.settings = settings;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext("/", this);
		server.start();
		log("listening on " + server.getAddress().getPort());
	}

	public static void main(String[] args) throws Exception
	{
		new TrackingServer(new File("stubs/host/data/tracking.properties"), PORT);
		Thread.currentThread().join();
	}

	public void command(String command)
	{
		commands.add(command);
	}

	public void handle(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		String query = x.getRequestURI().getRawQuery();
		String reply = "OK";
		try
		{
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(settings);
			p.load(in);
			in.close();
			if (path.endsWith("/d.php") && "1".equals(param(query, "n")))
			{
				reply = p.getProperty("device." + param(query, "id"), "nf");
				log("name of " + param(query, "id") + ": " + reply);
			}
			else if (path.endsWith("/d.php"))
			{
				log("config acknowledged: " + query);
			}
			else if (path.endsWith("/b.php"))
			{
				List<String> got = new Vector<String>();
				if (x.getRequestMethod().equals("POST"))
				{
					for (String field : new String(x.getRequestBody().readAllBytes(), "UTF-8").split("&"))
					{
						got.add(URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
					}
				}
				else
				{
					got.add(query);
				}
				for (String report : got)
				{
					reports.add(report);
					log("report " + report);
					if ("config".equals(param(report, "type")))
					{
						reply = "CONFIG," + p.getProperty("config") + ",";
					}
				}
				if (!reply.startsWith("CONFIG") && !commands.isEmpty())
				{
					reply = commands.poll();
				}
			}
			else
			{
				log("unknown request " + x.getRequestURI());
			}
		}
		catch (Exception e)
		{
			log("error " + e);
			reply = "FAIL";
		}
		byte[] body = reply.getBytes("UTF-8");
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A parameter of a query string such as "?id=1&n=1", or null. */
	static String param(String query, String name) throws IOException
	{
		if (query != null)
		{
			for (String pair : query.replaceFirst("^\\?", "").split("&"))
			{
				if (pair.startsWith(name + "="))
				{
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	static void log(String what)
	{
		System.out.println("[tracking server] " + what);
	}
}
