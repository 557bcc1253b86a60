package com.garneria.host;

import com.garneria.util.JSONConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Hashtable;

/**
 * Stand-in for the update server (HTTP). It holds the builds found in its folder
 * (stubs/host/data/update, files named <build>-<version>.apk, read at every request):
 * check/<build>/<IMEI> answers the newest one's BuildVersion, FileName, FileSize and Checksum
 * (lower-case MD5 hex of the file) as a JSON line; download/<IMEI>/<FileName> serves the file.
 * Its address is the setting sattrack.updates. Logs every check and download.
 */
public class UpdateServer implements HttpHandler
{
	public static final URI PREFIX = URI.create(System.getProperty("sattrack.updates", "http://127.0.0.1:23582/update/index.php/"));

	public File builds;

	public UpdateServer(File builds, int port) throws IOException
	{
		this.builds = builds;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext(PREFIX.getPath(), this);
		server.start();
		log("listening on " + server.getAddress().getPort());
	}

	public static void main(String[] args) throws Exception
	{
		new UpdateServer(new File("stubs/host/data/update"), PREFIX.getPort());
		Thread.currentThread().join();
	}

	public void handle(HttpExchange x) throws IOException
	{
		String[] parts = x.getRequestURI().getPath().substring(PREFIX.getPath().length()).split("/");
		byte[] body = null;
		try
		{
			if (parts.length == 3 && parts[0].equals("check"))
			{
				File newest = null;
				for (File f : builds.listFiles())
				{
					if (f.getName().startsWith(parts[1] + "-") && f.getName().endsWith(".apk") && (newest == null || f.getName().compareTo(newest.getName()) > 0))
					{
						newest = f;
					}
				}
				if (newest != null)
				{
					byte[] data = Files.readAllBytes(newest.toPath());
					Hashtable<String, Object> build = new Hashtable<String, Object>();
					build.put("BuildVersion", newest.getName().substring(parts[1].length() + 1, newest.getName().length() - 4));
					build.put("FileName", newest.getName());
					build.put("FileSize", Long.valueOf(data.length));
					build.put("Checksum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
					body = (JSONConverter.toJSONString(build) + "\n").getBytes("UTF-8");
					log("check " + parts[1] + " by " + parts[2] + ": " + JSONConverter.toJSONString(build));
				}
			}
			else if (parts.length == 3 && parts[0].equals("download") && new File(builds, parts[2]).isFile())
			{
				body = Files.readAllBytes(new File(builds, parts[2]).toPath());
				log("download " + parts[2] + " by " + parts[1] + ": " + body.length + " bytes");
			}
		}
		catch (Exception e)
		{
			log("error " + e);
		}
		int code = 200;
		if (body == null)
		{
			log("no build for " + x.getRequestURI());
			code = 404;
			body = "no build\n".getBytes("UTF-8");
		}
		x.sendResponseHeaders(code, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	static void log(String what)
	{
		System.out.println("[update server] " + what);
	}
}
