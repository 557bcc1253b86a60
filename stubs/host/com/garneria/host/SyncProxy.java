package com.garneria.host;

import com.garneria.util.JSONConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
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
 * after the last path segment of the model's URL: {"IdField": ..., "Items": [...]}). A data file
 * edited while it runs is read again; ids that the server side removed are reported as deleted.
 * A server side change is handed to onChange, as the server asks the device to sync. Logs every
 * request.
 */
public class SyncProxy implements Runnable
{
	public static final int PORT = Integer.getInteger("sattrack.syncproxy.port", 23581);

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
				Hashtable msg = JSONConverter.convertFromJSONObject(new String(frame, "ISO-8859-1"));
				Hashtable reply = new Hashtable();
				if ("Auth".equals(msg.get("Type")))
				{
					log("auth " + msg.get("AppName") + " " + msg.get("ID"));
					reply.put("Type", "Auth");
				}
				else
				{
					reply.put("Code", "200");
					try
					{
						reply.put("Response", http(msg.get("URL").toString(), msg.get("Method").toString(), msg.get("Args")));
					}
					catch (Exception e)
					{
						log("error " + e);
						reply.put("Error", e.toString());
					}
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
