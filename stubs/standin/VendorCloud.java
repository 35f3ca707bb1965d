// Stands in for the vendor's cloud: the HTTP server on ports 8080 (register/, unlock/, jspsmartupload/,
// update/) and 6666 (sms/postsms.php) that the app calls. It keeps accounts, SMS codes, bindings,
// push tokens, bell names, uploads and reports in memory and answers from them; the doorbells'
// room, fingerprint, card and face lists come from the stand-in doorbells registered with it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Both HTTP servers send every request to handle. It merges query, urlencoded-form and multipart
 * text parameters into one map and answers 404 for a path on the wrong port. It serves update and
 * jspsmartupload files itself and hands other paths to answer, where null becomes 404 and a
 * RuntimeException a 500 with the exception text. Binding lists are appended in order, so the
 * first phone is the administrator, and each list is locked on itself. A 12-character name
 * matching a doorbell id from its fourth character on counts as one of that doorbell's rooms.
 */
public class VendorCloud {
	public static final int PORT = 8080;
	public static final int SMS_PORT = 6666;
	/** Phones a doorbell takes at most (the phone list shows eight). */
	public static final int MAX_PHONES = 8;

	/** What a multipart upload carried: the query parameters and the file part. */
	public static final class Upload {
		public final Map<String, String> params;
		public final String fileName;
		public final byte[] file;

		Upload(Map<String, String> params, String fileName, byte[] file) {
			this.params = params;
			this.fileName = fileName;
			this.file = file;
		}
	}

	private final Map<String, StandInDoorbell> doorbells = new ConcurrentHashMap<>();
	private final Map<String, StandInPhone> extensionPhones = new ConcurrentHashMap<>();
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	private final Map<String, List<String>> bindings = new ConcurrentHashMap<>();
	private final Map<String, String> phoneNames = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> tokenPackages = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> bellNames = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final List<String[]> reports = Collections.synchronizedList(new ArrayList<>());
	private final List<Upload> feedbacks = Collections.synchronizedList(new ArrayList<>());
	private volatile int appVerCode = 1;
	private volatile String appVerName = "1.0";
	private volatile byte[] apk = new byte[0];
	private HttpServer web;
	private HttpServer sms;

	public VendorCloud() {
		files.put("question.htm", page("Questions", "Answers to common questions about the doorbell."));
		files.put("question_en.htm", page("Questions", "Answers to common questions about the doorbell."));
	}

	public synchronized void start() throws IOException {
		if (web != null) {
			return;
		}
		web = HttpServer.create(new InetSocketAddress(StandIns.HOST, PORT), 50);
		sms = HttpServer.create(new InetSocketAddress(StandIns.HOST, SMS_PORT), 50);
		for (HttpServer s : new HttpServer[] { web, sms }) {
			s.createContext("/", this::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-cloud");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	public synchronized void stop() {
		if (web != null) {
			web.stop(0);
			sms.stop(0);
			web = null;
			sms = null;
		}
	}

	// ---- what tests and the stand-in doorbells use ----

	public void register(StandInDoorbell d) {
		doorbells.put(d.id, d);
	}

	public void register(StandInPhone p) {
		extensionPhones.put(p.id, p);
	}

	public StandInDoorbell doorbell(String id) {
		return id == null ? null : doorbells.get(id);
	}

	/** A file served under /jspsmartupload/, e.g. "PreviewFile/<device>/<callid>.jpeg". */
	public void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	/** A served or uploaded file; face photos arrive as "upface/<device>/<file name>". */
	public byte[] file(String path) {
		return files.get(path);
	}

	/** One unlock record: type fin, fac, key or app; time "yyyy-MM-dd HH:mm:ss". */
	public void addReport(String device, String room, String type, String role, String time) {
		reports.add(new String[] { device, room, type, role, time });
	}

	public void setAppUpdate(int verCode, String verName, byte[] apkBytes) {
		appVerCode = verCode;
		appVerName = verName;
		apk = apkBytes;
	}

	public void addAccount(String phone, String password) {
		accounts.put(phone, password);
	}

	public String password(String phone) {
		return accounts.get(phone);
	}

	public String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	public Upload lastFeedback() {
		synchronized (feedbacks) {
			return feedbacks.isEmpty() ? null : feedbacks.get(feedbacks.size() - 1);
		}
	}

	public String pushToken(String phoneId) {
		return tokens.get(phoneId);
	}

	public String pushPackage(String phoneId) {
		return tokenPackages.get(phoneId);
	}

	public String bellName(String phoneId, String bellId) {
		Map<String, String> m = bellNames.get(phoneId);
		return m == null ? null : m.get(bellId);
	}

	void setPhoneName(String phoneId, String name) {
		if (name != null && name.length() > 0) {
			phoneNames.put(phoneId, name);
		}
	}

	/** Binds a phone to a doorbell: 1 newly bound, 2 already bound, 5 the doorbell is full. */
	public int bind(String bellId, String phoneId) {
		List<String> l = bindings.computeIfAbsent(bellId, k -> new ArrayList<>());
		synchronized (l) {
			if (l.contains(phoneId)) {
				return 2;
			}
			if (l.size() >= MAX_PHONES) {
				return 5;
			}
			l.add(phoneId);
			return 1;
		}
	}

	public boolean unbind(String bellId, String phoneId) {
		List<String> l = bindings.get(bellId);
		if (l == null) {
			return false;
		}
		synchronized (l) {
			return l.remove(phoneId);
		}
	}

	/** The phones bound to a doorbell, the administrator first. */
	public List<String> phones(String bellId) {
		List<String> l = bindings.get(bellId);
		if (l == null) {
			return new ArrayList<>();
		}
		synchronized (l) {
			return new ArrayList<>(l);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = new HashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), q);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Upload up = null;
			if (type != null && type.startsWith("multipart/form-data")) {
				up = parseMultipart(type, body, q);
			} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseQuery(new String(body, StandardCharsets.ISO_8859_1), q);
			}
			boolean smsPort = ex.getLocalAddress().getPort() == SMS_PORT;
			if (smsPort != path.equals("/sms/postsms.php")) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			if (path.equals("/update/ver.json")) {
				send(ex, 200, "application/json", ("[{\"verCode\":\"" + appVerCode + "\",\"verName\":\"" + appVerName
						+ "\"}]").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/update/villa.apk")) {
				send(ex, 200, "application/vnd.android.package-archive", apk);
			} else if (path.equals("/jspsmartupload/feedback.jsp")) {
				feedbacks.add(up != null ? up : new Upload(q, null, null));
				text(ex, "ok");
			} else if (path.equals("/jspsmartupload/upface.jsp")) {
				if (up == null || up.file == null || q.get("device") == null) {
					text(ex, "error");
				} else {
					files.put("upface/" + q.get("device") + "/" + up.fileName, up.file);
					text(ex, "ok");
				}
			} else if (path.startsWith("/jspsmartupload/")) {
				byte[] f = files.get(path.substring("/jspsmartupload/".length()));
				if (f == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, path.endsWith(".htm") ? "text/html; charset=UTF-8"
							: path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", f);
				}
			} else {
				String reply = answer(path, q, ex);
				if (reply == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					text(ex, reply);
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String answer(String path, Map<String, String> q, HttpExchange ex) {
		StandInDoorbell d = doorbell(q.get("device"));
		String room = q.get("room");
		switch (path) {
		case "/sms/postsms.php":
			smsCodes.put(q.get("delay"), q.get("again"));
			return "ok";
		case "/register/smsonload.jsp": {
			String pwd = accounts.get(q.get("username"));
			return pwd == null ? "ok3" : pwd.equals(q.get("password")) ? "ok1" : "ok2";
		}
		case "/register/smsreg.jsp":
			accounts.put(q.get("username"), q.get("password"));
			return "ok";
		case "/register/smsupdate.jsp":
			return accounts.computeIfPresent(q.get("username"), (k, v) -> q.get("password")) == null ? "none" : "ok";
		case "/register/localsearch.jsp": {
			// the doorbells that reach the cloud from the same address as the asking phone
			String from = ex.getRemoteAddress().getAddress().getHostAddress();
			StringBuilder sb = new StringBuilder();
			for (StandInDoorbell b : doorbells.values()) {
				if (b.address().equals(from)) {
					sb.append(sb.length() > 0 ? "@" : "").append(b.id).append(':').append(b.password());
				}
			}
			return sb.length() > 0 ? sb.toString() : "none";
		}
		case "/register/remotemqtt.jsp": {
			StandInDoorbell b = doorbell(q.get("id"));
			if (b == null) {
				return "none";
			}
			if (b.isMqtt()) {
				return "localmqtt@" + b.model;
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			return b.domain().equals(host) ? "local" : b.domain();
		}
		case "/register/qrcheck.jsp": {
			String code = q.get("qrcheck");
			if (code == null || code.isEmpty() || q.get("device") == null) {
				return "error,2";
			}
			StandInPhone ext = extensionPhones.get(q.get("device"));
			if (ext != null) {
				return ext.qrcheck.equals(code) ? StandIns.HOST + "," + ext.password + "," + ext.id + ",phone,exten" : "error,1";
			}
			if (d == null) {
				return "error,0";
			}
			// a room's code (its password) adds the phone to that room as an extension
			String ofRoom = d.roomOf(code);
			if (ofRoom != null) {
				return d.domain() + "," + code + "," + d.id + "," + d.model + ",room#" + ofRoom;
			}
			// the code on the doorbell's own label, or a phone bound to it sharing it
			if (!d.qrcheck.equals(code) && !phones(d.id).contains(code)) {
				return "error,1";
			}
			return d.domain() + "," + d.password() + "," + d.id + "," + d.model;
		}
		case "/register/dbstatus.jsp": {
			String dev = q.get("device");
			if (d != null) {
				StringBuilder sb = new StringBuilder();
				for (String p : phones(d.id)) {
					String name = phoneNames.get(p);
					sb.append(sb.length() > 0 ? ":" : "").append(p).append(name != null ? "@" + name : "");
				}
				return sb.length() > 0 ? sb.toString() : "none";
			}
			StandInDoorbell b = byRoomVariant(dev);
			String l = b == null ? "" : b.roomBranches(dev.substring(0, 3), ":");
			return l.isEmpty() ? "none" : l;
		}
		case "/register/deldb.jsp": {
			String user = q.get("username");
			String value = q.get("value");
			if (user == null || value == null || !value.startsWith("sip:")) {
				return "none";
			}
			String phone = value.substring(4).replaceFirst("@.*$", "");
			if (doorbell(user) != null) {
				return unbind(user, phone) ? "ok" : "none";
			}
			StandInDoorbell b = byRoomVariant(user);
			return b != null && b.removeBranch(user.substring(0, 3), phone) ? "ok" : "none";
		}
		case "/register/androidpushnew.jsp":
			tokens.put(q.get("username"), q.get("channelid"));
			tokenPackages.put(q.get("username"), q.get("packetname"));
			return "ok";
		case "/register/pushbells.jsp": {
			String user = q.get("username");
			String[] info = q.getOrDefault("phoneinfo", "").split("@");
			if (info.length > 1) {
				setPhoneName(user, info[1]);
			}
			Map<String, String> names = new LinkedHashMap<>();
			for (String bell : q.getOrDefault("bellinfo", "").split("@")) {
				int i = bell.indexOf(':');
				if (i > 0) {
					names.put(bell.substring(0, i), bell.substring(i + 1));
				}
			}
			bellNames.put(user, names);
			return "ok";
		}
		case "/unlock/reportinfo.jsp": {
			String from = q.getOrDefault("date1", "");
			String to = q.getOrDefault("date2", "");
			StringBuilder sb = new StringBuilder();
			synchronized (reports) {
				for (String[] r : reports) {
					String day = r[4].length() >= 10 ? r[4].substring(0, 10) : r[4];
					if (r[0].equals(q.get("device")) && StandInDoorbell.inRoom(r[1], room)
							&& day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
						sb.append(sb.length() > 0 ? "@" : "").append(r[1]).append('#').append(r[2]).append('#')
								.append(r[3]).append('#').append(r[4]);
					}
				}
			}
			return sb.toString();
		}
		case "/unlock/fingerinfo.jsp":
			return d == null ? "" : d.fingerInfo(room);
		case "/unlock/cardinfo.jsp":
			return d == null ? "" : d.cardInfo(room);
		case "/unlock/faceinfo.jsp":
			return d == null ? "" : d.faceInfo(room);
		case "/unlock/roominfo.jsp":
			return d == null ? "" : d.roomInfo(room);
		case "/unlock/roomdetail.jsp":
			return d == null ? "" : d.roomBranches(room, "#");
		case "/unlock/roomdel.jsp":
			return d != null && d.removeRoom(room) ? "ok" : "none";
		case "/unlock/roombranchdel.jsp":
			return d != null && d.removeBranch(room, q.get("branch")) ? "ok" : "none";
		case "/unlock/addexten.jsp": {
			if (d == null) {
				return "none";
			}
			String[] branch = q.getOrDefault("branch", "").split("@", 2);
			return d.addBranch(room, q.get("pwd"), branch[0], branch.length > 1 ? branch[1] : "");
		}
		default:
			return null;
		}
	}

	/** "<room><id digits 3..12>", the name a room extension is kept under. */
	private StandInDoorbell byRoomVariant(String name) {
		if (name == null || name.length() != 12) {
			return null;
		}
		for (StandInDoorbell b : doorbells.values()) {
			if (b.id.length() == 12 && b.id.substring(3).equals(name.substring(3))) {
				return b;
			}
		}
		return null;
	}

	private static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Reads a multipart/form-data body: text parts join the parameters, the file part is kept. */
	private static Upload parseMultipart(String type, byte[] body, Map<String, String> params) {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = type.substring(b + 9).replaceAll("^\"|\"?(;.*)?$", "");
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] eoh = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		String fileName = null;
		byte[] file = null;
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, sep, start);
			int head = indexOf(body, eoh, start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			int end = next - 2; // the CRLF before the boundary
			byte[] content = java.util.Arrays.copyOfRange(body, head + 4, Math.max(head + 4, end));
			String name = headerParam(headers, "name");
			String fn = headerParam(headers, "filename");
			if (fn != null) {
				fileName = fn.replaceFirst("^.*[/\\\\]", "");
				file = content;
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return new Upload(params, fileName, file);
	}

	private static String headerParam(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] page(String title, String text) {
		return ("<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
