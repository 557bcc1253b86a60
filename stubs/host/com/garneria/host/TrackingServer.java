package com.garneria.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the tracking server (HTTP): stores and logs the reports sent to b.php, answers the
 * first report (type=config) with a CONFIG line built from stubs/host/data/tracking.properties,
 * takes the config acknowledgement and the device name lookups on d.php (names from the
 * registered-device list in the same file, "nf" for any other device). Later replies are "OK" or
 * a command queued with command(), handed out once ("CONFIG" hands out the CONFIG line read from
 * the settings file then, "FAIL" refuses the reports). Chunked uploads on b.php are joined into
 * files under target/uploads.
 */
public class TrackingServer implements HttpHandler
{
	public static final int PORT = Integer.getInteger("sattrack.tracking.port", 23580);

	/** Every report stored, as its query string. */
	public final List<String> reports = new Vector<String>();
	public final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<String>();
	/** How many of the stored reports came in batches (POST). */
	public volatile int posted;
	public static final File UPLOADS = new File("target/uploads");
	private final Map<String, byte[][]> chunks = new HashMap<String, byte[][]>();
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
			else if (path.endsWith("/b.php") && param(query, "c") != null)
			{
				chunk(query, x.getRequestBody().readAllBytes());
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
					if ("config".equals(param(report, "type")))
					{
						reply = "CONFIG";
					}
				}
				if ("FAIL".equals(commands.peek()) || (!reply.startsWith("CONFIG") && !commands.isEmpty()))
				{
					reply = commands.poll();
				}
				for (String report : got)
				{
					if (reply.equals("FAIL"))
					{
						log("refused " + report);
						continue;
					}
					reports.add(report);
					log((x.getRequestMethod().equals("POST") ? "posted report " : "report ") + report);
				}
				if (x.getRequestMethod().equals("POST") && !reply.equals("FAIL"))
				{
					posted += got.size();
				}
				if (reply.equals("CONFIG"))
				{
					reply = "CONFIG," + p.getProperty("config") + ",";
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

	/**
	 * One chunk of an upload (POST b.php?...&c=k&lc=n&fn=name, the bytes as the body; the first
	 * chunk's query also carries a report). When chunks 0 to n are all in, they are joined into
	 * target/uploads/<fn>.jpeg.
	 */
	private void chunk(String query, byte[] body) throws IOException
	{
		String fn = param(query, "fn");
		int c = Integer.parseInt(param(query, "c"));
		int lc = Integer.parseInt(param(query, "lc"));
		if (param(query, "lat") != null)
		{
			reports.add(query);
			log("report with upload " + query);
		}
		byte[][] parts = chunks.get(param(query, "id") + "/" + fn);
		if (c == 0 || parts == null || parts.length != lc + 1)
		{
			parts = new byte[lc + 1][];
			chunks.put(param(query, "id") + "/" + fn, parts);
		}
		parts[c] = body;
		log("upload " + fn + " chunk " + c + " of " + lc + ": " + body.length + " bytes");
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			if (part == null)
			{
				return;
			}
			joined.write(part);
		}
		chunks.remove(param(query, "id") + "/" + fn);
		File file = new File(UPLOADS, fn + ".jpeg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), joined.toByteArray());
		log("upload " + fn + " complete: " + file + ", " + joined.size() + " bytes");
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
