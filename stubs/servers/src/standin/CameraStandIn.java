// Stand-in for the dash camera the app drives over its Wi-Fi (a car DV): a small
// HTTP server on port 80 of a loopback address (System property "cardv.host", as Const.host).
// It keeps a camera's state (recording, mode, settings, Wi-Fi name and passphrase, clock) and an
// SD card (a temp copy of stubs/camera/card) and answers the app's GETs from them:
//   /?custom=1&cmd=N[&par=P|&str=S]  commands, answered with <Function><Cmd/><Status/>...</Function>
//   /CARDV/...                      the card's files; ?del=1 deletes, ?custom=1&cmd=4001 a JPEG thumbnail
// and holds the app's notification socket on port 3333 open while it is online.
// Like the camera, while recording it refuses 1002, 2002, 2003, 3010 and 3011 (Status -1), and
// leaving movie mode (3001 par 0 or 2) stops recording. Unknown commands answer Status -256.
// With setSettingPage(true) its heartbeat (3016) names a web settings page, SETTING_PAGE, built
// from its current settings.
// Tests and the start command (AppStart) use shared(); tests also reset()/get()/set()/refuse()/setOnline()/setSettingPage().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class CameraStandIn {

	/** Card capacity reported by 3017 and used for 1003/2009. */
	static final long CAPACITY = 8L * 1024 * 1024 * 1024;
	static final String VERSION = "CARDV-V1.0.3-20261201";
	static final String DEFAULT_SSID = "CARDV_7F3A21";
	static final String DEFAULT_PASSPHRASE = "12345678";
	/** The path of the web settings page that the heartbeat names while setSettingPage is on. */
	public static final String SETTING_PAGE = "/setting.html";
	/** The camera's notification socket. */
	static final int SOCKET_PORT = 3333;

	/** Menu settings the camera holds: their labels (3031), the par each accepts is the index. */
	static final Map<Integer, String[]> MENU = new LinkedHashMap<>();
	static final Map<Integer, String> MENU_NAME = new LinkedHashMap<>();
	/** Record sizes (3030): label, size; the index is the 2002 par. */
	static final String[][] RECORD_SIZES = { { "1080FHD", "1920x1080" }, { "720P", "1280x720" },
			{ "WVGA", "848x480" }, { "VGA", "640x480" } };
	static final long[] BYTES_PER_SECOND = { 1_500_000, 1_000_000, 600_000, 450_000 };
	static final long[] BYTES_PER_PHOTO = { 4_000_000, 3_300_000, 2_600_000, 1_600_000 };
	/** Settings and the number of values each takes (0..n-1). */
	static final Map<Integer, Integer> RANGE = new LinkedHashMap<>();
	static final Map<Integer, Integer> DEFAULTS = new LinkedHashMap<>();
	/** Commands a recording camera refuses. */
	static final Set<Integer> NOT_WHILE_RECORDING = Set.of(1002, 2002, 2003, 3010, 3011);

	static {
		MENU.put(1002, new String[] { "12M", "10M", "8M", "5M" });
		MENU_NAME.put(1002, "CAPTURE SIZE");
		MENU.put(2003, new String[] { "OFF", "1MIN", "3MIN", "5MIN" });
		MENU_NAME.put(2003, "CYCLIC REC");
		MENU.put(2011, new String[] { "OFF", "LOW", "MED", "HIGH" });
		MENU_NAME.put(2011, "G SENSOR");
		int[][] d = { { 1002, 4, 0 }, { 2001, 2, 0 }, { 2002, RECORD_SIZES.length, 0 }, { 2003, 4, 1 },
				{ 2006, 2, 0 }, { 2007, 2, 1 }, { 2010, 4, 1 }, { 2011, 4, 2 }, { 2015, 2, 1 }, { 3001, 3, 1 },
				{ 3028, 5, 0 }, { 3038, 2, 0 } };
		for (int[] s : d) {
			RANGE.put(s[0], s[1]);
			DEFAULTS.put(s[0], s[2]);
		}
	}

	private static final String KEY = "standin.CameraStandIn.state";
	private static CameraStandIn shared;

	// The state is held in JDK types only, in an array kept in the system properties, so every
	// copy of this class (each Robolectric sandbox loads its own) works on the one camera.
	private final ConcurrentHashMap<Integer, Integer> settings;
	private final Set<Integer> refused;
	private final AtomicBoolean online;
	private final ConcurrentHashMap<String, String> texts; // ssid, passphrase
	private final AtomicLong clockOffset; // camera clock minus real time, ms
	private final List<String> received;
	private final File card;
	private final List<Socket> notifySockets;

	@SuppressWarnings("unchecked")
	private CameraStandIn(Object[] st) {
		settings = (ConcurrentHashMap<Integer, Integer>) st[0];
		refused = (Set<Integer>) st[1];
		online = (AtomicBoolean) st[2];
		texts = (ConcurrentHashMap<String, String>) st[3];
		clockOffset = (AtomicLong) st[4];
		received = (List<String>) st[5];
		card = (File) st[6];
		notifySockets = (List<Socket>) st[7];
	}

	/** Starts the camera once per JVM on System.getProperty("cardv.host") port 80. */
	public static synchronized CameraStandIn shared() {
		if (shared == null) {
			shared = start(System.getProperty("cardv.host", "127.0.0.2"), 80);
		}
		return shared;
	}

	static CameraStandIn start(String host, int port) {
		synchronized (System.getProperties()) {
			Object[] st = (Object[]) System.getProperties().get(KEY);
			if (st != null) {
				return new CameraStandIn(st);
			}
			try {
				File card = Files.createTempDirectory("camera-card").toFile();
				st = new Object[] { new ConcurrentHashMap<Integer, Integer>(), ConcurrentHashMap.newKeySet(),
						new AtomicBoolean(true), new ConcurrentHashMap<String, String>(), new AtomicLong(),
						new CopyOnWriteArrayList<String>(), card, new CopyOnWriteArrayList<Socket>() };
				CameraStandIn camera = new CameraStandIn(st);
				camera.reset();
				System.setProperty("java.awt.headless", "true");
				HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 16);
				server.createContext("/", camera::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "camera-standin");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				camera.listenForNotifySockets(new ServerSocket(SOCKET_PORT, 16, InetAddress.getByName(host)));
				System.getProperties().put(KEY, st);
				return camera;
			} catch (IOException e) {
				throw new IllegalStateException("camera stand-in cannot start on " + host + ":" + port
						+ " (another run holding it? pick another loopback address with -Dcardv.host=127.0.0.N)", e);
			}
		}
	}

	/** Default settings, not recording, online, nothing refused, the seed card, the real clock. */
	public void reset() {
		settings.clear();
		settings.putAll(DEFAULTS);
		refused.clear();
		online.set(true);
		texts.put("ssid", DEFAULT_SSID);
		texts.put("passphrase", DEFAULT_PASSPHRASE);
		texts.remove("settingPage");
		clockOffset.set(0);
		received.clear();
		try {
			deleteTree(card.toPath(), false);
			copyTree(new File(System.getProperty("cardv.card", "stubs/camera/card")).toPath(), card.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public File cardDir() {
		return card;
	}

	/** A setting the camera keeps: 2001 recording 1/0, 3001 mode, 1002, 2002, 2003, ... */
	public int get(int cmd) {
		return settings.getOrDefault(cmd, -1);
	}

	public void set(int cmd, int value) {
		settings.put(cmd, value);
	}

	/** While on, that command answers Status -1 (?del=1 follows 4003). */
	public void refuse(int cmd, boolean on) {
		if (on) {
			refused.add(cmd);
		} else {
			refused.remove(cmd);
		}
	}

	/** false: every connection is dropped unanswered, as when the camera is out of reach. */
	public void setOnline(boolean on) {
		online.set(on);
		if (!on) {
			for (Socket s : notifySockets) {
				close(s);
			}
			notifySockets.clear();
		}
	}

	/** On: the heartbeat's reply carries a SettingUrl and SETTING_PAGE is served. */
	public void setSettingPage(boolean on) {
		if (on) {
			texts.put("settingPage", SETTING_PAGE);
		} else {
			texts.remove("settingPage");
		}
	}

	public String ssid() {
		return texts.get("ssid");
	}

	public String passphrase() {
		return texts.get("passphrase");
	}

	/** The camera's clock, "yyyy-MM-dd HH:mm:ss" (3005/3006 set it). */
	public String dateTime() {
		return now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** Sets the camera's clock, "yyyy-MM-dd HH:mm:ss" (as after its battery ran flat). */
	public void setDateTime(String dateTime) {
		LocalDateTime t = LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		clockOffset.set(java.time.Duration.between(LocalDateTime.now(), t).toMillis());
	}

	/** Requests answered since reset(), as path?query, in order. */
	public List<String> received() {
		return new ArrayList<>(received);
	}

	// ------------------------------------------------------------------ HTTP

	private void listenForNotifySockets(ServerSocket listener) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = listener.accept();
					if (online.get()) {
						notifySockets.add(s);
					} else {
						close(s);
					}
				} catch (IOException e) {
					return;
				}
			}
		}, "camera-standin-3333");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!online.get()) {
				// Here the TCP connection is accepted and then closed, unlike a camera out of
				// reach, which accepts no connection at all.
				ex.close(); // closes the connection without an answer
				return;
			}
			String path = ex.getRequestURI().getPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			received.add(path + (rawQuery == null ? "" : "?" + rawQuery));
			Map<String, String> q = query(rawQuery);
			if ("1".equals(q.get("custom")) && q.containsKey("cmd") && "/".equals(path)) {
				xml(ex, command(q));
			} else if (path.startsWith("/CARDV/")) {
				file(ex, path, q);
			} else if (path.equals(texts.get("settingPage"))) {
				send(ex, 200, "text/html; charset=UTF-8", settingPage().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(decode(k), decode(v));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void file(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		File f = new File(card, path.substring(1)).getCanonicalFile();
		if (!f.toPath().startsWith(card.getCanonicalFile().toPath()) || !f.isFile()) {
			if (q.containsKey("del")) {
				xml(ex, reply("4003", "-1", ""));
			} else {
				send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if ("1".equals(q.get("del"))) {
			xml(ex, delete(f, "4003"));
		} else if ("4001".equals(q.get("cmd"))) {
			// Every file, photo or video, gets the same blue picture with its name drawn on it
			// here, not a reduced image of its content as a real camera thumbnail shows.
			send(ex, 200, "image/jpeg", thumbnail(f.getName(), 160, 120));
		} else {
			String n = f.getName().toUpperCase();
			String type = n.endsWith(".JPG") ? "image/jpeg" : n.endsWith(".MOV") ? "video/quicktime" : "video/mp4";
			send(ex, 200, type, Files.readAllBytes(f.toPath()));
		}
	}

	/** The web settings page: the Wi-Fi name and each setting's command and value. */
	private String settingPage() {
		StringBuilder sb = new StringBuilder("<html><body><h1>Settings</h1>\n<p>Wi-Fi " + ssid() + "</p>\n");
		new java.util.TreeMap<>(settings).forEach((cmd, value) -> sb.append("<p>").append(cmd).append(": ").append(value).append("</p>\n"));
		return sb.append("</body></html>").toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String reply(String cmd, String status, String more) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
				+ "</Status>\n" + more + "</Function>\n";
	}

	// ------------------------------------------------------------------ commands

	private String command(Map<String, String> q) {
		String cmdText = q.get("cmd");
		String par = q.get("par");
		String str = q.get("str");
		int cmd;
		try {
			cmd = Integer.parseInt(cmdText);
		} catch (NumberFormatException e) {
			return reply(cmdText, "-256", "");
		}
		if (refused.contains(cmd)) {
			return reply(cmdText, "-1", "");
		}
		if (get(2001) == 1 && NOT_WHILE_RECORDING.contains(cmd)) {
			return reply(cmdText, "-1", "");
		}
		switch (cmd) {
		case 3016: { // heartbeat
			String page = texts.get("settingPage");
			return reply(cmdText, "0", page == null ? "" : "<SettingUrl>" + page + "</SettingUrl>\n");
		}
		case 3014:
			return status();
		case 3031:
			return menuItems();
		case 3030:
			return recordSizes();
		// Recording only flips this setting here: no movie file ever appears on the card, unlike a
		// recording camera, which writes one.
		case 2001:
			if (!setting(cmd, par)) {
				return reply(cmdText, "-1", "");
			}
			return reply(cmdText, "0", "");
		case 3001: // mode: 0 photo, 1 movie, 2 playback; leaving movie mode stops recording
			if (!setting(cmd, par)) {
				return reply(cmdText, "-1", "");
			}
			if (get(3001) != 1) {
				set(2001, 0);
			}
			return reply(cmdText, "0", "");
		case 1002:
		case 2002:
		case 2003:
		case 2006:
		case 2007:
		case 2010:
		case 2011:
		case 2015:
		case 3028:
		case 3038: // park monitoring
			return reply(cmdText, setting(cmd, par) ? "0" : "-1", "");
		case 3003: // Wi-Fi name
			if (str == null || str.isEmpty() || str.length() > 32) {
				return reply(cmdText, "-1", "");
			}
			texts.put("ssid", str);
			return reply(cmdText, "0", "");
		case 3004: // Wi-Fi passphrase
			if (str == null || str.length() < 8 || str.length() > 63) {
				return reply(cmdText, "-1", "");
			}
			texts.put("passphrase", str);
			return reply(cmdText, "0", "");
		case 3018: // reconnect Wi-Fi
			return reply(cmdText, "0", "");
		case 3005: // date yyyy-MM-dd
		case 3006: // time HH:mm:ss
			return reply(cmdText, setClock(cmd, str) ? "0" : "-1", "");
		case 3012:
			return reply(cmdText, "0", "<String>" + VERSION + "</String>\n");
		case 3017:
			return reply(cmdText, "0", "<Value>" + free() + "</Value>\n");
		case 1003:
			// Counts derived from fixed bytes per photo and per second for the size index, e.g. 8
			// GiB free at 2002=1 gives 8589934592 / 1000000 = 8589 seconds.
			return reply(cmdText, "0", "<Value>" + free() / BYTES_PER_PHOTO[get(1002)] + "</Value>\n");
		case 2009:
			return reply(cmdText, "0", "<Value>" + free() / BYTES_PER_SECOND[get(2002)] + "</Value>\n");
		// Formatting here leaves only CARDV/MOVIE/RO and CARDV/PHOTO on the card and never touches
		// the settings.
		case 3010: // format
			try {
				deleteTree(card.toPath(), false);
				new File(card, "CARDV/MOVIE/RO").mkdirs();
				new File(card, "CARDV/PHOTO").mkdirs();
			} catch (IOException e) {
				return reply(cmdText, "-1", "");
			}
			return reply(cmdText, "0", "");
		case 3011: // system reset
			for (Map.Entry<Integer, Integer> e : DEFAULTS.entrySet()) {
				if (e.getKey() != 2001 && e.getKey() != 3001) {
					settings.put(e.getKey(), e.getValue());
				}
			}
			return reply(cmdText, "0", "");
		case 3015:
			return fileList();
		case 1001:
			return capture();
		case 4003: {
			if (str == null) {
				return reply(cmdText, "-1", "");
			}
			File f = new File(card, str.replaceFirst("^[A-Za-z]:", "").replace('\\', '/'));
			return f.isFile() ? delete(f, cmdText) : reply(cmdText, "-1", "");
		}
		default:
			return reply(cmdText, "-256", "");
		}
	}

	private boolean setting(int cmd, String par) {
		try {
			int v = Integer.parseInt(par);
			if (v < 0 || v >= RANGE.get(cmd)) {
				return false;
			}
			set(cmd, v);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String status() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
		int[] cmds = { 1002, 2002, 2003, 2006, 2007, 2010, 2011, 3028, 3038 };
		for (int c : cmds) {
			sb.append("<Cmd>").append(c).append("</Cmd>\n<Status>").append(get(c)).append("</Status>\n");
		}
		sb.append("<Cmd>2016</Cmd>\n<Status>").append(get(2001)).append("</Status>\n");
		return sb.append("</Function>\n").toString();
	}

	private String menuItems() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
		for (Map.Entry<Integer, String[]> e : MENU.entrySet()) {
			sb.append("<Item>\n<Cmd>").append(e.getKey()).append("</Cmd>\n<Name>").append(MENU_NAME.get(e.getKey()))
					.append("</Name>\n<MenuList>\n");
			String[] labels = e.getValue();
			for (int i = 0; i < labels.length; i++) {
				sb.append("<Option>\n<Index>").append(i).append("</Index>\n<Id>").append(labels[i])
						.append("</Id>\n</Option>\n");
			}
			sb.append("</MenuList>\n</Item>\n");
		}
		return sb.append("</LIST>\n").toString();
	}

	private String recordSizes() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
		for (int i = 0; i < RECORD_SIZES.length; i++) {
			sb.append("<Item>\n<Name>").append(RECORD_SIZES[i][0]).append("</Name>\n<Index>").append(i)
					.append("</Index>\n<Size>").append(RECORD_SIZES[i][1]).append("</Size>\n</Item>\n");
		}
		return sb.append("</LIST>\n").toString();
	}

	private String fileList() {
		List<File> files = files();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<ALLFile>\n");
		for (File f : files) {
			String rel = card.toPath().relativize(f.toPath()).toString().replace('/', '\\');
			LocalDateTime t = fileTime(f);
			int fat = ((t.getYear() - 1980) << 25) | (t.getMonthValue() << 21) | (t.getDayOfMonth() << 16)
					| (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
			boolean locked = f.getParentFile().getName().equals("RO");
			sb.append("<File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>A:\\").append(rel)
					.append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(fat & 0xffffffffL)
					.append("</TIMECODE>\n<TIME>").append(t.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")))
					.append("</TIME>\n<ATTR>").append(locked ? 33 : 32).append("</ATTR>\n</File>\n");
		}
		return sb.append("</ALLFile>\n</LIST>\n").toString();
	}

	private List<File> files() {
		List<File> out = new ArrayList<>();
		File root = new File(card, "CARDV");
		if (root.isDirectory()) {
			try (Stream<Path> s = Files.walk(root.toPath())) {
				s.filter(Files::isRegularFile).map(Path::toFile).forEach(out::add);
			} catch (IOException e) {
				// an unreadable card lists nothing
			}
		}
		Collections.sort(out, Comparator.comparing(File::getPath));
		return out;
	}

	/** The time in a camera name yyyy_MMdd_HHmmss..., else the file's modification time. */
	private static LocalDateTime fileTime(File f) {
		try {
			return LocalDateTime.parse(f.getName().substring(0, 16), DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss"));
		} catch (Exception e) {
			return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()),
					java.time.ZoneId.systemDefault());
		}
	}

	/**
	 * Capture here stores a 320x240 picture of the file name, not a photo of a scene; the name
	 * comes from the camera clock, one second later while the name is already taken.
	 */
	private String capture() {
		LocalDateTime t = now();
		File dir = new File(card, "CARDV/PHOTO");
		dir.mkdirs();
		File f;
		do {
			f = new File(dir, t.format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss")) + "A.JPG");
			t = t.plusSeconds(1);
		} while (f.exists());
		try {
			Files.write(f.toPath(), thumbnail(f.getName(), 320, 240));
		} catch (IOException e) {
			return reply("1001", "-1", "");
		}
		return reply("1001", "0", "<File>\n<NAME>" + f.getName() + "</NAME>\n<FPATH>A:\\CARDV\\PHOTO\\" + f.getName()
				+ "</FPATH>\n</File>\n");
	}

	private String delete(File f, String cmd) {
		if (refused.contains(4003) || !f.delete()) {
			return reply(cmd, "-1", "");
		}
		return reply(cmd, "0", "");
	}

	/**
	 * Free space is the fixed 8 GiB CAPACITY minus files under CARDV only, not the real card's or
	 * disk's capacity.
	 */
	private long free() {
		long used = 0;
		for (File f : files()) {
			used += f.length();
		}
		return CAPACITY - used;
	}

	private LocalDateTime now() {
		return LocalDateTime.now().plusNanos(clockOffset.get() * 1_000_000L);
	}

	private boolean setClock(int cmd, String str) {
		try {
			LocalDateTime cur = now();
			LocalDateTime next;
			if (cmd == 3005) {
				next = java.time.LocalDate.parse(str, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atTime(cur.toLocalTime());
			} else {
				next = cur.toLocalDate().atTime(java.time.LocalTime.parse(str, DateTimeFormatter.ofPattern("HH:mm:ss")));
			}
			clockOffset.set(java.time.Duration.between(LocalDateTime.now(), next).toMillis());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A JPEG picture naming the file, the way the camera shows a thumbnail of it. */
	private static byte[] thumbnail(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x30, 0x60, 0x90));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString(name, 6, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void deleteTree(Path root, boolean self) throws IOException {
		if (!Files.exists(root)) {
			return;
		}
		try (Stream<Path> s = Files.walk(root)) {
			for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
				if (self || !p.equals(root)) {
					Files.delete(p);
				}
			}
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
