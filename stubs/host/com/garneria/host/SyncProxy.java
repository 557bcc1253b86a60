package com.garneria.host;

import com.garneria.util.JSONConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for the sync proxy server: frames of an 8-byte big-endian length and JSON text over TCP.
 * It answers Auth, then HTTP requests for each model's ids/, get/, sync/ and close/ from models
 * kept in memory and seeded from the data files in stubs/host/data/sync (one file a model, named
 * after the last path segment of the model's URL: {"IdField": ..., "Items": [...]}; a model with
 * no file has the id field "id"). A data file edited while it runs is read again; ids that the server side removed are reported as deleted.
 * A server side change is handed to onChange, as the server asks the device to sync. It also
 * stands in for the servers behind the proxy that the management helpers call (see manage()) and,
 * on HTTP, for the platform's LoopServiceInBrowser.php (see platform()). Logs every request; one
 * it can't serve (such as an item without its model's id field) gets an error reply, Code 500.
 */
public class SyncProxy implements Runnable
{
	public static final int PORT = Integer.getInteger("sattrack.syncproxy.port", 23581);
	public static final int PLATFORM_PORT = Integer.getInteger("sattrack.platform.port", 23583);

	/** model name -> (id -> item) */
	public final Map<String, Map<String, Hashtable>> models = Collections.synchronizedMap(new TreeMap<String, Map<String, Hashtable>>());
	private final Map<String, Long> loaded = new Hashtable<String, Long>();
	/** "model/id" of each item that the server side removed. */
	private final Set<String> removed = Collections.synchronizedSet(new HashSet<String>());
	/** Every HTTP request taken (URL, Method, Args), with its reply under "Reply". */
	public final List<Hashtable> requests = new Vector<Hashtable>();
	/** Run when the server side changes a model. */
	public Runnable onChange;
	private final File data;
	private final ServerSocket server;

	public SyncProxy(File data, int port) throws IOException
	{
		this.data = data;
		server = new ServerSocket(port);
		Thread t = new Thread(this, "SyncProxy");
		t.setDaemon(true);
		t.start();
		Thread files = new Thread(new Runnable()
		{
			public void run()
			{
				watch();
			}
		}, "SyncProxy files");
		files.setDaemon(true);
		files.start();
		log("listening on " + server.getLocalPort());
		platform(PLATFORM_PORT);
	}

	public static void main(String[] args) throws Exception
	{
		new SyncProxy(new File("stubs/host/data/sync"), PORT);
		Thread.currentThread().join();
	}

	public void run()
	{
		while (true)
		{
			try
			{
				final Socket s = server.accept();
				new Thread(new Runnable()
				{
					public void run()
					{
						serve(s);
					}
				}, "SyncProxy client").start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true)
			{
				byte[] frame = new byte[(int) in.readLong()];
				in.readFully(frame);
				Hashtable msg = null, reply = new Hashtable();
				try
				{
					msg = JSONConverter.convertFromJSONObject(new String(frame, "ISO-8859-1"));
					if ("Auth".equals(msg.get("Type")))
					{
						log("auth " + msg.get("AppName") + " " + msg.get("ID"));
						reply.put("Type", "Auth");
					}
					else
					{
						reply.put("Response", http(msg.get("URL").toString(), msg.get("Method").toString(), msg.get("Args")));
						reply.put("Code", "200");
					}
				}
				catch (Exception e)
				{
					// a request it can't serve gets an error reply
					log("error " + e);
					reply.put("Code", "500");
					reply.put("Error", e.toString());
				}
				if (msg != null && !"Auth".equals(msg.get("Type")))
				{
					msg.put("Reply", reply);
					requests.add(msg);
				}
				byte[] text = JSONConverter.toJSONString(reply).getBytes("ISO-8859-1");
				out.writeLong(text.length);
				out.write(text);
				out.flush();
			}
		}
		catch (Exception e)
		{
			// the client closed its session
		}
	}

	/** Answers one HTTP request that the app sends through the proxy; the body is returned. */
	protected String http(String url, String method, Object args) throws Exception
	{
		log(method + " " + url + " " + JSONConverter.toJSONString(args));
		if (url.endsWith("/unittest.php") || url.endsWith("/aptgateway.php"))
		{
			return manage(url, (Hashtable) args);
		}
		String[] parts = url.split("/");
		String action = parts[parts.length - 1];
		String name = parts[parts.length - 2];
		Map<String, Hashtable> model = model(name);
		Hashtable a = args instanceof Hashtable ? (Hashtable) args : new Hashtable();
		if (action.equals("ids"))
		{
			Vector<Object> have = (Vector<Object>) a.get("enclist");
			Hashtable reply = new Hashtable();
			Vector<String> added = new Vector<String>(), deleted = new Vector<String>(), changed = new Vector<String>();
			for (String id : model.keySet())
			{
				(have.contains(id) ? changed : added).add(id);
			}
			for (Object id : have)
			{
				if (!model.containsKey(id.toString()) && removed.contains(name + "/" + id))
				{
					deleted.add(id.toString());
				}
			}
			reply.put("new", added);
			reply.put("deleted", deleted);
			reply.put("changed", changed);
			return JSONConverter.toJSONString(reply);
		}
		String idField = idField(parts[parts.length - 2]);
		if ((action.equals("get") || action.equals("sync")) && a.get(idField) == null)
		{
			throw new IOException("no " + idField + " in the request: a model's id field is named in its data file, " + new File(data, name + ".json"));
		}
		if (action.equals("get"))
		{
			Hashtable item = model.get(a.get(idField).toString());
			if (item == null)
			{
				throw new IOException("no item " + a.get(idField));
			}
			return JSONConverter.toJSONString(item);
		}
		if (action.equals("sync"))
		{
			String id = a.get(idField).toString();
			if (method.equals("GET"))
			{
				Hashtable item = model.get(id);
				return item == null || hash(item).equals(a.get("GenHash")) ? "" : JSONConverter.toJSONString(item);
			}
			a = new Hashtable(a);
			a.remove("LastKnownLoc");
			model.put(id, a);
			log("stored " + parts[parts.length - 2] + " " + id + " from the client");
			return "";
		}
		return "";
	}

	/** Records of the management endpoints in memory: kind (pois, routes, ..., jobs) -> (id -> record). */
	public final Map<String, Map<String, Hashtable>> records = new Hashtable<String, Map<String, Hashtable>>();
	private int nextId = 1;
	private static final Hashtable<String, String> ID_FIELDS = new Hashtable<String, String>();
	static
	{
		ID_FIELDS.put("pois", "PoiID");
		ID_FIELDS.put("routes", "RouteID");
		ID_FIELDS.put("routeconnectors", "ConnectorID");
		ID_FIELDS.put("legs", "LegID");
		ID_FIELDS.put("geofences", "GeofenceID");
		ID_FIELDS.put("jobs", "AutoID");
	}

	/**
	 * The route manager's .../<kind>/unittest.php (process=ADD, UPDATE, DELETE, or ADD<sub-record>
	 * such as ADDPOIAPPROACHWARN, kept under "<kind> <process>"; ADD replies the record as JSON with
	 * "Result": "added:<id>") and the job gateway's aptgateway.php (DeleteJob=<id>, Update=<id>,
	 * else a new job; replies "added: <id>", "updated: <id>", "deleted: <id>"). Unknown ids get an error reply.
	 */
	String manage(String url, Hashtable a) throws Exception
	{
		String[] parts = url.split("/");
		boolean jobs = url.endsWith("/aptgateway.php");
		String kind = jobs ? "jobs" : parts[parts.length - 2];
		String process = jobs ? (a.containsKey("DeleteJob") ? "DELETE" : a.containsKey("Update") ? "UPDATE" : "ADD") : (String) a.remove("process");
		Object id = jobs ? (a.containsKey("DeleteJob") ? a.remove("DeleteJob") : a.get("Update")) : a.get(ID_FIELDS.get(kind));
		String marker = jobs ? ": " : ":";
		synchronized (records)
		{
			String name = process.equals("ADD") || !process.startsWith("ADD") ? kind : kind + " " + process;
			if (!records.containsKey(name))
			{
				records.put(name, new TreeMap<String, Hashtable>());
			}
			Map<String, Hashtable> store = records.get(name);
			if (process.startsWith("ADD"))
			{
				id = String.valueOf(nextId++);
				if (process.equals("ADD"))
				{
					a.put(ID_FIELDS.get(kind), id);
				}
				store.put(id.toString(), a);
				log("added " + name + " " + id);
				Hashtable reply = new Hashtable(a);
				reply.put("Result", "added:" + id);
				return jobs ? "added: " + id : JSONConverter.toJSONString(reply);
			}
			if (id == null || !store.containsKey(id.toString()) || !(process.equals("UPDATE") || process.equals("DELETE")))
			{
				return (jobs ? "error: " : "error : ") + process + " " + name + " " + id + " failed";
			}
			if (process.equals("UPDATE"))
			{
				store.get(id.toString()).putAll(a);
				log("updated " + name + " " + id);
				return "updated" + marker + id;
			}
			store.remove(id.toString());
			log("deleted " + name + " " + id);
			return "deleted" + marker + id;
		}
	}

	/** The platform's direct HTTP side: LoopServiceInBrowser.php?service=JobSync hands the gateway's jobs to the devices' oj model. */
	private void platform(int port) throws IOException
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		http.createContext("/platform/", new HttpHandler()
		{
			public void handle(HttpExchange x) throws IOException
			{
				String reply;
				try
				{
					if (!x.getRequestURI().getPath().endsWith("/LoopServiceInBrowser.php") || !("&" + x.getRequestURI().getRawQuery() + "&").contains("&service=JobSync&"))
					{
						throw new IOException("no service " + x.getRequestURI());
					}
					Map<String, Hashtable> oj = model("oj");
					synchronized (records)
					{
						oj.clear();
						if (records.containsKey("jobs"))
						{
							oj.putAll(records.get("jobs"));
						}
					}
					reply = "JobSync done: " + oj.size() + " jobs";
				}
				catch (Exception e)
				{
					reply = "FAILED: " + e.getMessage();
				}
				log(x.getRequestURI() + ": " + reply);
				byte[] body = reply.getBytes("UTF-8");
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
				x.close();
			}
		});
		http.start();
	}

	/** The model's items, read again from its data file when that changed. */
	public synchronized Map<String, Hashtable> model(String name) throws Exception
	{
		File f = new File(data, name + ".json");
		Map<String, Hashtable> model = models.get(name), was = model;
		if (model == null || (f.exists() && !Long.valueOf(f.lastModified()).equals(loaded.get(name))))
		{
			model = Collections.synchronizedMap(new TreeMap<String, Hashtable>());
			if (f.exists())
			{
				loaded.put(name, f.lastModified());
				Hashtable file = JSONConverter.convertFromJSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
				for (Object item : (Vector) file.get("Items"))
				{
					model.put(((Hashtable) item).get(file.get("IdField")).toString(), (Hashtable) item);
				}
				log("loaded " + model.size() + " " + name + " items from " + f);
			}
			models.put(name, model);
			if (was != null)
			{
				for (String id : was.keySet())
				{
					if (!model.containsKey(id))
					{
						removed.add(name + "/" + id);
					}
				}
				changed(name);
			}
		}
		return model;
	}

	/** The server side's own edit of an item: null removes it. */
	public synchronized void edit(String name, String id, Hashtable item) throws Exception
	{
		if (item == null)
		{
			model(name).remove(id);
			removed.add(name + "/" + id);
		}
		else
		{
			model(name).put(id, item);
		}
		log((item == null ? "removed " : "set ") + name + " " + id);
		changed(name);
	}

	private void changed(String name)
	{
		log(name + " changed on the server side");
		if (onChange != null)
		{
			onChange.run();
		}
	}

	/** Reads each data file that was loaded again as soon as it is edited. */
	private void watch()
	{
		while (true)
		{
			try
			{
				Thread.sleep(1000);
				for (String name : loaded.keySet().toArray(new String[0]))
				{
					model(name);
				}
			}
			catch (Exception e)
			{
				log("error " + e);
			}
		}
	}

	private String idField(String name) throws Exception
	{
		File f = new File(data, name + ".json");
		return f.exists() ? JSONConverter.convertFromJSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).get("IdField").toString() : "id";
	}

	/** DataModel's GenHash: the values only, keys sorted, nested tables and lists in, "null" left out, MD5 in hex. */
	static String hash(Hashtable item) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		values(item, sb);
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sb.toString().getBytes())));
	}

	private static void values(Object v, StringBuilder sb)
	{
		if (v instanceof Hashtable)
		{
			for (Object key : new TreeMap<Object, Object>((Hashtable) v).keySet())
			{
				values(((Hashtable) v).get(key), sb);
			}
		}
		else if (v instanceof Vector)
		{
			for (Object e : (Vector) v)
			{
				values(e, sb);
			}
		}
		else if (!"null".equals(v.toString()))
		{
			sb.append(v);
		}
	}

	static void log(String what)
	{
		System.out.println("[sync proxy] " + what);
	}
}
