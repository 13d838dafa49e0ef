// Stand-in for the alert server (ws.alerts.example) and the subscription server (www.app-service.example),
// which can't be had: one HTTP server on 127.0.0.1:80 that keeps its state in memory.
package example.alerts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Answers version.php, receiver.php, poi-&lt;id&gt;.sql and subscribe/index.php from what it received.
 */
public class AlertServer
{
	/** Seconds between two syncs. */
	public static int interval = 60;
	/** Radius of the counts and alerts, in km. */
	public static int radius = 10;
	/** Metres driven between two syncs. */
	public static int seuilDistance = 500;
	/** Degrees turned that make a route line. */
	public static int seuilDeviance = 45;
	/** 1 makes the app sync on each location. */
	public static int forceData = 0;
	/** 1 allows feedback on mobile alerts. */
	public static int allowFeedM = 1;
	/** 1 disables the alert zones. */
	public static int disabledAfftac = 0;
	/** Status of the POI downloads; any other than 200 comes with no body. */
	public static int poiStatus = 200;
	
	private static final File POI = new File("stubs/poi.sqlite");				// The server's own POI database
	private static boolean started;												// Start already tried in this class loader
	private static int lastUser;												// Last user number given
	private static int lastNum = 100000;										// Last live alert number given, apart from the POI numbers
	private static HashMap<String, User> users = new HashMap<String, User>();	// Users by id
	private static ArrayList<Live> lives = new ArrayList<Live>();				// Live alerts
	private static HashSet<String> locked = new HashSet<String>();				// Ids denied the POI database
	private static HashMap<String, String> texts = new HashMap<String, String>();			// popup, message, savemessage
	private static HashMap<String, HashSet<String>> sent = new HashMap<String, HashSet<String>>();	// Ids each text went to
	
	/**
	 * A client, by id.
	 */
	private static class User
	{
		String mail;								// Registered mail, null when not registered
		int number;									// Running number given at registration
		double lat, lon;							// Last position seen
		long seen;									// Time last seen, 0 for never
		double reportLat, reportLon;				// Position of the latest report
		long reported;								// Time of the latest report, 0 for never
		ArrayList<String> lines = new ArrayList<String>();	// R, N and F lines received
	}
	
	/**
	 * A live alert made from an N line.
	 */
	private static class Live
	{
		int num, ac, cap;
		double lat, lon;
		char genre;
		long time;
	}
	
	/**
	 * Binds 127.0.0.1:80 once per class loader; when an earlier sandbox holds the port, that server keeps serving.
	 */
	public static synchronized void start()
	{
		if (started)
		{
			return;
		}
		started = true;
		try
		{
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", AlertServer::handle);
			server.start();
		}
		catch (IOException exception)
		{
			System.err.println("AlertServer: " + exception);
		}
	}
	
	/**
	 * Denies the POI database to an id: poi 9.099 and an empty download.
	 * @param id
	 */
	public static synchronized void lock(String id)
	{
		locked.add(id);
	}
	
	/**
	 * Returns a copy of the R, N and F lines received from an id.
	 * @param id
	 * @return lines
	 */
	public static synchronized ArrayList<String> getLines(String id)
	{
		return new ArrayList<String>(users.computeIfAbsent(id, key -> new User()).lines);
	}
	
	/**
	 * Sets the text of popup (a toast), message (a dialog) or savemessage (a dialog the app shows once), sent once to each id.
	 * @param tag
	 * @param text
	 */
	public static synchronized void setText(String tag, String text)
	{
		texts.put(tag, text);
		sent.put(tag, new HashSet<String>());
	}
	
	private static synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		HashMap<String, String> params = new HashMap<String, String>();
		for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI().getRawQuery() + "&" + form, StandardCharsets.UTF_8))
		{
			params.put(pair.getName(), pair.getValue());
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><answer>");
		if (path.startsWith("/poi-") && path.endsWith(".sql"))
		{
			boolean empty = poiStatus != 200 || locked.contains(path.substring(5, path.length() - 4));
			exchange.sendResponseHeaders(poiStatus, empty ? -1 : POI.length());
			if (!empty)
			{
				Files.copy(POI.toPath(), exchange.getResponseBody());
			}
		}
		else if (path.equals("/subscribe/index.php") || path.equals("/version.php") || path.equals("/receiver.php"))
		{
			if (path.startsWith("/subscribe/"))
			{
				subscribe(xml, params.get("id"), params.get("mail"));
			}
			else
			{
				sync(xml, params);
			}
			byte[] body = xml.append("</answer>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		else
		{
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
	
	private static void subscribe(StringBuilder xml, String id, String mail)
	{
		for (String other : users.keySet())
		{
			if (!other.equals(id) && mail.equals(users.get(other).mail))
			{
				add(xml, "register", "0");
				return;
			}
		}
		User user = users.computeIfAbsent(id, key -> new User());
		if (user.mail == null)
		{
			user.number = ++lastUser;
		}
		user.mail = mail;
		add(xml, "register", "1");
	}
	
	private static void sync(StringBuilder xml, HashMap<String, String> params)
	{
		String id = params.get("id");
		User user = users.computeIfAbsent(id, key -> new User());
		long now = System.currentTimeMillis();
		double lat = Double.parseDouble(params.get("lat"));
		double lon = Double.parseDouble(params.get("lon"));
		if (params.containsKey("data"))
		{
			for (String line : params.get("data").split("\n"))
			{
				if (!line.isEmpty())
				{
					store(user, line.split(","), now);
					user.lines.add(line);
				}
			}
		}
		user.lat = lat;
		user.lon = lon;
		user.seen = now;
		
		add(xml, "register", user.mail == null ? "9" : "1");
		add(xml, "poi", locked.contains(id) ? "9.099" : version());
		if (user.mail != null)
		{
			add(xml, "userID", String.valueOf(user.number));
			add(xml, "pseudo", user.mail.substring(0, user.mail.indexOf('@')));
		}
		for (String tag : texts.keySet())
		{
			if (sent.get(tag).add(id))
			{
				add(xml, tag, texts.get(tag));
			}
		}
		add(xml, "interval", String.valueOf(interval));
		add(xml, "radius", String.valueOf(radius));
		add(xml, "seuilDistance", String.valueOf(seuilDistance));
		add(xml, "seuilDeviance", String.valueOf(seuilDeviance));
		add(xml, "forceData", String.valueOf(forceData));
		add(xml, "allowFeedM", String.valueOf(allowFeedM));
		add(xml, "disabledAfftac", String.valueOf(disabledAfftac));
		
		ArrayList<String> sqls = new ArrayList<String>();
		for (Live live : lives)
		{
			if (near(lat, lon, live.lat, live.lon))
			{
				sqls.add(String.format(Locale.US, "INSERT INTO live (num, lat, lon, genre, ac, cap, speed, minute, route, poly)"
						+ " VALUES (%d, %.5f, %.5f, '%c', %d, %d, NULL, '%d', '', NULL)",
						live.num, live.lat, live.lon, live.genre, live.ac, live.cap, (now - live.time) / 60000));
			}
		}
		int densite = 0, pilote = 0, suiveur = 0;
		long latest = 0;
		for (String other : users.keySet())
		{
			User that = users.get(other);
			if (that.reported > 0 && near(lat, lon, that.reportLat, that.reportLon))
			{
				pilote++;
				latest = Math.max(latest, that.reported);
			}
			if (!other.equals(id) && that.seen > 0 && near(lat, lon, that.lat, that.lon))
			{
				densite++;
				if (user.reported > 0 && that.seen >= user.reported)
				{
					suiveur++;
				}
			}
		}
		add(xml, "controle", String.valueOf(sqls.size()));
		add(xml, "densite", String.valueOf(densite));
		add(xml, "pilote", String.valueOf(pilote));
		if (pilote > 0)
		{
			add(xml, "piloteTime", String.valueOf((now - latest) / 60000));
		}
		add(xml, "suiveur", String.valueOf(suiveur));
		add(xml, "openerSubmit", user.reported > 0 && now - user.reported <= 600000 ? "1" : "0");
		add(xml, "geoCoding", "null");
		for (String sql : sqls)
		{
			add(xml, "sql", sql);
		}
	}
	
	/**
	 * Keeps an N line (N,lat,lon,accuracy,bearing,0 opposite|1 my way,speed,genre,ac) as a live alert and
	 * drops the alert an infirm F line (F,num,lat,lon,genre,bearing,0) names.
	 */
	private static void store(User user, String[] fields, long now)
	{
		if (fields[0].equals("N"))
		{
			Live live = new Live();
			live.num = ++lastNum;
			live.lat = Double.parseDouble(fields[1]);
			live.lon = Double.parseDouble(fields[2]);
			int bearing = (int) Math.round(Double.parseDouble(fields[4]));
			live.cap = (fields[5].equals("0") ? bearing + 180 : bearing) % 360;
			live.genre = fields[7].charAt(0);
			live.ac = Integer.parseInt(fields[8]);
			live.time = now;
			lives.add(live);
			user.reportLat = live.lat;
			user.reportLon = live.lon;
			user.reported = now;
		}
		else if (fields[0].equals("F") && fields[6].equals("0"))
		{
			lives.removeIf(live -> live.num == Integer.parseInt(fields[1]));
		}
	}
	
	private static String version()
	{
		SQLiteDatabase database = SQLiteDatabase.openDatabase(POI.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = database.rawQuery("SELECT version FROM info", null);
		cursor.moveToFirst();
		String version = cursor.getString(0);
		cursor.close();
		database.close();
		return version;
	}
	
	private static boolean near(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a)) <= radius;
	}
	
	private static void add(StringBuilder xml, String tag, String text)
	{
		xml.append('<').append(tag).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(tag).append('>');
	}
}
