// Stands in for a doorbell. A model containing "ewq" is an MQTT doorbell: retained online/<id> = "1",
// answers each set/<id>/<phone>/<x>req on set/<phone>/<id>/<x>rsp. Any other model is a legacy
// doorbell whose commands come as SIP MESSAGE bodies (answerSip). Both share one command table and
// keep the doorbell's settings, rooms, fingerprints, cards, faces and recordings in memory; bindings live in
// the VendorCloud it is registered with.
package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two static tables map MQTT and SIP command names to a Cmd each, and both transports go through
 * the synchronized run. run records the request and refuses any non-RAW command from a phone that
 * is neither bound at the cloud nor a room extension. It then calls the op, treats a null result
 * or a RuntimeException as a refusal, and shapes the reply by Style. MQTT replies and the online
 * announcement are published from a single-thread executor rather than from the Paho callback.
 * Both sender and client exist only after start. The package-private synchronized readers give
 * VendorCloud its room, fingerprint, card and face answers.
 */
public class StandInDoorbell implements MqttCallbackExtended {

	private interface Op {
		/** The reply data, or null when the doorbell refuses the request. */
		String run(StandInDoorbell d, String phone, String arg, boolean sip);
	}

	/** SET: ok / "<rsp>:1"; WORD: ok / "<rsp>:ok"; LIST: ok / "<rsp>:<id>:ok[:data]";
	 *  ROOM: "ok:data" / "<rsp>:<id>:ok:data"; VALUE: data / "<rsp>:data"; RAW: the op's own text.
	 *  A refusal is "noclient" / "<rsp>:2". */
	private enum Style { SET, WORD, LIST, ROOM, VALUE, RAW }

	private static final class Cmd {
		final String mqtt, sip, rsp;
		final Style style;
		final Op op;

		Cmd(String mqtt, String sip, String rsp, Style style, Op op) {
			this.mqtt = mqtt;
			this.sip = sip;
			this.rsp = rsp;
			this.style = style;
			this.op = op;
		}
	}

	private static final Map<String, Cmd> BY_MQTT = new HashMap<>();
	private static final Map<String, Cmd> BY_SIP = new HashMap<>();

	private static void cmd(String mqtt, String sip, String rsp, Style style, Op op) {
		Cmd c = new Cmd(mqtt, sip, rsp, style, op);
		if (mqtt != null) {
			BY_MQTT.put(mqtt, c);
		}
		if (sip != null) {
			BY_SIP.put(sip, c);
		}
	}

	static {
		cmd("statusreq", "wifis", "wifirsp", Style.RAW, StandInDoorbell::status);
		cmd("bindreq", "binding", "bindrsp", Style.RAW, StandInDoorbell::bind);
		cmd("deldbreq", "deldb", "delrsp", Style.RAW, StandInDoorbell::unbind);
		cmd("mdpwdreq", "changepwd", "pwdrsp", Style.RAW, StandInDoorbell::changePwd);
		cmd("pushreq", null, null, Style.RAW, (d, p, a, s) -> null);
		cmd("getverreq", "getver", "geverrsp", Style.VALUE,
				(d, p, a, s) -> d.newFirmware != null ? "1@" + d.newFirmware : "0@" + d.firmware);
		cmd("upverreq", "updaver", "upverrsp", Style.VALUE, (d, p, a, s) -> {
			if (d.newFirmware == null) {
				return "0";
			}
			d.firmware = d.newFirmware;
			d.newFirmware = null;
			return "1";
		});
		cmd("rstdereq", "rstdb", "restrsp", Style.SET, (d, p, a, s) -> "");
		cmd("getvolreq", "getvol", "gevolrsp", Style.VALUE,
				(d, p, a, s) -> String.valueOf(10 + Integer.parseInt(d.settings.get("tone"))));
		cmd("setvolreq", "setvol", "sevolrsp", Style.SET, (d, p, a, s) -> {
			int tone = Integer.parseInt(d.settings.get("tone"));
			int v = Integer.parseInt(a);
			tone = v == 0 ? Math.max(0, tone - 1) : v == 1 ? Math.min(6, tone + 1) : v - 10;
			return tone >= 0 && tone <= 6 ? d.put("tone", String.valueOf(tone)) : null;
		});
		cmd("langreq", "setlang", "stlgrsp", Style.SET, range("lang", 0, 1));
		cmd("timesynreq", "timesynreq", "timesynrsp", Style.SET,
				(d, p, a, s) -> a.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d[:-]\\d\\d[:-]\\d\\d@.*") ? d.put("clock", a) : null);
		cmd(null, "tendarep", "tendarsp", Style.SET, range("tenda", 0, 1));
		cmd("vidszreq", "svideo", "svideorsp", Style.SET, range("video", 0, 2));
		cmd("alarmmodereq", "setalmd", "stmarsp", Style.SET, range("almd", 0, 1));
		cmd("recordtmreq", "rdtim", "rdtmrsp", Style.SET, range("rctm", 0, 2));
		cmd("recordqureq", "rdql", "rdqlrsp", Style.SET, range("rcql", 0, 1));
		cmd("sentireq", "rdsen", "rdsersp", Style.SET, range("senti", 0, 2));
		cmd("alarmreq", "sttmdur", "tmdursp", Style.SET,
				(d, p, a, s) -> a.equals("1#") || a.equals("2#") || a.matches("3#\\d+#\\d+#\\d+#\\d+") ? d.put("altm", a) : null);
		cmd("unlocktmreq", "uldelay", "uldlrsp", Style.SET, range("untm", 0, 4));
		cmd(null, "cgunpwdrep", "cgunpwdrsp", Style.SET, (d, p, a, s) -> a.matches("\\d{6}") ? d.put("unpwd", a) : null);
		cmd("swiremoreq", "swiremote", "swirmtrsp", Style.SET, master(0));
		cmd("switchfpreq", "switchfp", "swifprsp", Style.SET, master(1));
		cmd("switchcardreq", "switchcard", "swicardrsp", Style.SET, master(2));
		cmd("swifacereq", "swiface", "swifarsp", Style.SET, master(3));
		cmd("swikeyreq", "swikeyrep", "swikeyrsp", Style.WORD, master(4));
		cmd("simiarityreq", "simiarityrep", "similarityrsp", Style.WORD, (d, p, a, s) -> {
			float v = Float.parseFloat(a);
			return v > 0 && v <= 1 ? d.put("simi", a) : null;
		});
		cmd("swrmkyreq", "swrmkyrep", "swrmkyrsp", Style.LIST, (d, p, a, s) -> {
			String[] f = a.split("#");
			Room r = f.length == 2 && f[1].length() == 6 ? d.room(f[0]) : null;
			if (r == null) {
				return null;
			}
			r.sw = f[1];
			return "";
		});
		cmd("croomreq", "croomrep", "croomrsp", Style.ROOM, (d, p, a, s) -> {
			if (!a.matches("\\d{3}") || d.room(a) != null) {
				return null;
			}
			Room r = new Room(a, String.format("%06d", d.random.nextInt(1000000)), d.newRoomSwitch());
			d.rooms.add(r);
			return r.pwd + ":" + r.sw;
		});
		cmd("delroomreq", "delroomrep", "delroomrsp", Style.LIST, (d, p, a, s) -> d.removeRoomLocked(a) ? "" : null);
		cmd("setfpreq", "setfp", "sfprsp", Style.LIST, (d, p, a, s) -> {
			String[] f = a.split("#");
			if (f.length != 3 || find(d.fingers, 1, f[0], null) >= 0) {
				return null;
			}
			d.fingers.add(new String[] { f[2], f[0], f[1] });
			return "";
		});
		cmd("delfp1req", "delfp1rep", "delfp1rsp", Style.LIST, (d, p, a, s) -> removeOne(d.fingers, 1, a));
		cmd("delfpareq", "delfparep", "delfparsp", Style.LIST, (d, p, a, s) -> removeAll(d.fingers, a));
		cmd("setcardreq", "setcard", "scardrsp", Style.LIST, (d, p, a, s) -> {
			String[] f = a.split("#", -1);
			if (f.length != 3 || f[1].isEmpty() || find(d.cards, 2, f[1], null) >= 0) {
				return null;
			}
			String cardId = String.format("%010d", ++d.cardSeq);
			d.cards.add(new String[] { f[2], cardId, f[1] });
			return cardId;
		});
		cmd("delcard1req", "delcard1rep", "delcard1rsp", Style.LIST, (d, p, a, s) -> removeOne(d.cards, 2, a));
		cmd("delcardareq", "delcardarep", "delcardarsp", Style.LIST, (d, p, a, s) -> removeAll(d.cards, a));
		cmd("addfacereq", "addfacerep", "addfacersp", Style.LIST, (d, p, a, s) -> {
			String[] f = a.split("#");
			if (f.length != 2 || find(d.faces, 1, f[0], null) >= 0) {
				return null;
			}
			d.faces.add(new String[] { f[1], f[0] });
			return "";
		});
		cmd("del1fareq", "del1farep", "del1farsp", Style.LIST, (d, p, a, s) -> removeOne(d.faces, 1, a));
		cmd("delfacereq", "delfacerep", "delfacersp", Style.LIST, (d, p, a, s) -> removeAll(d.faces, a));
		// the SD card: "searchvideo:<yyyy_MM_dd>" lists that day's recordings; "downloadvideo:<day>:a:b:" uploads
		// them to the cloud's UploadFile/<id>/<day>/ and names each in a pirvideo MESSAGE of its own (one per line)
		cmd(null, "searchvideo", "searchrsp", Style.RAW, (d, p, a, s) -> !d.isClient(p) ? "searchrsp:error"
				: "searchrsp:" + String.join(":", d.recordings.getOrDefault(a, new LinkedHashMap<>()).keySet()));
		cmd(null, "downloadvideo", "pirvideo", Style.RAW, (d, p, a, s) -> {
			String[] f = a.split(":");
			Map<String, byte[]> day = d.recordings.get(f[0]);
			List<String> sent = new ArrayList<>();
			for (int i = 1; d.isClient(p) && day != null && i < f.length; i++) {
				if (day.containsKey(f[i])) {
					d.cloud.putFile("UploadFile/" + d.id + "/" + f[0] + "/" + f[i], day.get(f[i]));
					sent.add("pirvideo:" + d.id + ":" + f[0] + ":" + f[i]);
				}
			}
			return sent.isEmpty() ? null : String.join("\n", sent);
		});
		// a face from a phone photo: "<date>:<file>:<sd>:<ed>:<st>:<et>", the photo uploaded to the cloud first
		BY_SIP.put("addfacereq", new Cmd(null, "addfacereq", "addfacersp", Style.VALUE, (d, p, a, s) -> {
			String file = a.split(":", -1)[1];
			byte[] img = d.cloud.file("upface/" + d.id + "/" + file);
			if (img == null) {
				return "3";
			}
			if (img.length < 2 || img[0] != (byte) 0xFF || img[1] != (byte) 0xD8) {
				return "4";
			}
			if (d.settings.get("lkmd").charAt(3) != '1') {
				return "7";
			}
			String name = file.replaceFirst("\\.jpe?g$", "");
			if (find(d.faces, 1, name, null) >= 0) {
				return "2";
			}
			d.faces.add(new String[] { "adm", name });
			return "1";
		}));
	}

	private static Op range(String key, int lo, int hi) {
		return (d, p, a, s) -> {
			int v = Integer.parseInt(a);
			return v >= lo && v <= hi ? d.put(key, a) : null;
		};
	}

	/** One digit of lkmd (remote, finger, card, face, key): 0 off, 1 on, 2 the doorbell lacks it. */
	private static Op master(int pos) {
		return (d, p, a, s) -> {
			StringBuilder lkmd = new StringBuilder(d.settings.get("lkmd"));
			if (!(a.equals("0") || a.equals("1")) || lkmd.charAt(pos) == '2') {
				return null;
			}
			lkmd.setCharAt(pos, a.charAt(0));
			return d.put("lkmd", lkmd.toString());
		};
	}

	private static final class Room {
		final String num;
		final String pwd;
		String sw;
		final LinkedHashMap<String, String> branches = new LinkedHashMap<>();

		Room(String num, String pwd, String sw) {
			this.num = num;
			this.pwd = pwd;
			this.sw = sw;
		}
	}

	public final String id;
	public final String model;
	public final String qrcheck;
	private final VendorCloud cloud;
	private String password;
	private String domain;
	private String firmware = "1.0.0";
	private String newFirmware;
	private int cardSeq;
	private final Random random = new Random();
	private final Map<String, String> settings = new LinkedHashMap<>();
	private final List<Room> rooms = new ArrayList<>();
	private final List<String[]> fingers = new ArrayList<>(); // room, id, name
	private final List<String[]> cards = new ArrayList<>(); // room, id, name
	private final List<String[]> faces = new ArrayList<>(); // room, name
	private final List<String> received = new ArrayList<>();
	private final Map<String, Map<String, byte[]>> recordings = new HashMap<>(); // day -> name -> bytes
	private MqttClient client;
	private ExecutorService sender;

	public StandInDoorbell(String id, String password, String model, String qrcheck, VendorCloud cloud) {
		this.id = id;
		this.password = password;
		this.model = model;
		this.qrcheck = qrcheck;
		this.cloud = cloud;
		this.domain = StandIns.HOST;
		String[] defaults = { "volt", "90", "wifi", "40", "tone", "5", "lang", "0", "almd", "1", "altm", "1#",
				"untm", "1", "rcql", "0", "rctm", "0", "senti", "1", "swit", "0", "subcam", "1", "unpwd", "112233",
				"tenda", "0", "video", "1", "lkmd", "11111", "simi", "0.8" };
		for (int i = 0; i < defaults.length; i += 2) {
			settings.put(defaults[i], defaults[i + 1]);
		}
		cloud.register(this);
	}

	public boolean isMqtt() {
		return model.contains("ewq");
	}

	/** Goes online: an MQTT doorbell connects to the broker; a legacy one only answers answerSip. */
	public synchronized void start() throws MqttException {
		if (!isMqtt() || client != null) {
			return;
		}
		sender = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "standin-doorbell-" + id);
			t.setDaemon(true);
			return t;
		});
		client = new MqttClient(Broker.URI, "standin-" + id, new MemoryPersistence());
		client.setCallback(this);
		MqttConnectOptions o = new MqttConnectOptions();
		o.setCleanSession(true);
		o.setAutomaticReconnect(true);
		o.setWill("online/" + id, "0".getBytes(StandardCharsets.UTF_8), 1, true);
		client.connect(o);
	}

	// ---- what tests can read and set ----

	public synchronized String password() {
		return password;
	}

	public synchronized String domain() {
		return domain;
	}

	/** The address the doorbell reaches the cloud from (the LAN search matches it). */
	public String address() {
		return StandIns.HOST;
	}

	/** A status value by its statusrsp key (tone, lang, almd, altm, untm, lkmd, simi, video, unpwd, clock…). */
	public synchronized String setting(String key) {
		return settings.get(key);
	}

	/** Changes a status value, as the doorbell's own keys or sensors would. */
	public synchronized void setSetting(String key, String value) {
		settings.put(key, value);
	}

	public synchronized void setFirmware(String current, String available) {
		firmware = current;
		newFirmware = available;
	}

	public synchronized String firmware() {
		return firmware;
	}

	/** A recording on the SD card, listed by searchvideo for its day (yyyy_MM_dd). */
	public synchronized void addRecording(String day, String name, byte[] data) {
		recordings.computeIfAbsent(day, k -> new LinkedHashMap<>()).put(name, data);
	}

	/** Every request it got, as "<request name> <payload>". */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	// ---- the two transports ----

	/** The reply body to a legacy SIP MESSAGE "<cmd>:<args>" from phone fromId, or null for none. */
	public String answerSip(String fromId, String body) {
		int i = body.indexOf(':');
		Cmd c = BY_SIP.get(i < 0 ? body : body.substring(0, i));
		return c == null ? null : run(c, fromId, i < 0 ? "" : body.substring(i + 1), true);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String[] t = topic.split("/");
		if (t.length != 4 || !t[0].equals("set") || !t[1].equals(id) || !t[3].endsWith("req")) {
			return;
		}
		Cmd c = BY_MQTT.get(t[3]);
		if (c == null) {
			return;
		}
		String reply = run(c, t[2], new String(message.getPayload(), StandardCharsets.UTF_8), false);
		if (reply != null) {
			String rsp = "set/" + t[2] + "/" + id + "/" + t[3].substring(0, t[3].length() - 3) + "rsp";
			publish(rsp, reply, 0, false);
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		sender.execute(() -> {
			try {
				client.publish("online/" + id, "1".getBytes(StandardCharsets.UTF_8), 1, true);
				client.subscribe("set/" + id + "/#", 0);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		});
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	private void publish(String topic, String payload, int qos, boolean retained) {
		sender.execute(() -> {
			try {
				client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos, retained);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		});
	}

	private synchronized String run(Cmd c, String phone, String arg, boolean sip) {
		received.add((sip ? c.sip : c.mqtt) + " " + arg);
		if (c.style != Style.RAW && !isClient(phone)) {
			return sip ? c.rsp + ":2" : "noclient";
		}
		String data;
		try {
			data = c.op.run(this, phone, arg, sip);
		} catch (RuntimeException e) { // an argument the doorbell cannot read
			data = null;
		}
		if (c.style == Style.RAW) {
			return data;
		}
		if (data == null) {
			return sip ? c.rsp + ":2" : "noclient";
		}
		switch (c.style) {
		case SET:
			return sip ? c.rsp + ":1" : "ok";
		case WORD:
			return sip ? c.rsp + ":ok" : "ok";
		case LIST:
			return sip ? c.rsp + ":" + id + ":ok" + (data.isEmpty() ? "" : ":" + data) : "ok";
		case ROOM:
			return sip ? c.rsp + ":" + id + ":ok:" + data : "ok:" + data;
		default:
			return sip ? c.rsp + ":" + data : data;
		}
	}

	// ---- the RAW commands ----

	private String status(String phone, String arg, boolean sip) {
		// MQTT "<room>#<phone model>"; SIP "<flag>:<room>#<phone model>", flag 0 asks for the Wi-Fi level only
		String[] f = (sip ? arg.substring(arg.indexOf(':') + 1) : arg).split("#", 2);
		if (!isClient(phone)) {
			return sip ? "wifirsp:" + id + "&2" : "noclient";
		}
		if (f.length > 1) {
			cloud.setPhoneName(phone, f[1]);
		}
		if (sip && arg.startsWith("0:")) {
			return "wifirsp:" + id + "&" + settings.get("wifi");
		}
		List<String> phones = cloud.phones(id);
		StringBuilder sb = new StringBuilder(id);
		for (Map.Entry<String, String> e : settings.entrySet()) {
			if (!e.getKey().equals("clock")) {
				sb.append('&').append(e.getKey()).append('@').append(e.getValue());
			}
		}
		sb.append("&numb@").append(phones.size()).append("&pwd@").append(password).append("&mode@").append(model)
				.append("&domain@").append(domain)
				.append("&role@").append(phones.indexOf(phone) == 0 ? 1 : phones.contains(phone) ? 2 : 3);
		return sip ? "wifirsp:" + sb : sb.toString();
	}

	private String bind(String phone, String arg, boolean sip) {
		// MQTT "<pwd>_<phone's SIP domain>"; SIP "<phone>:<pwd>"
		String pwd;
		if (sip) {
			String[] f = arg.split(":");
			phone = f[0];
			pwd = f.length > 1 ? f[1] : "";
		} else {
			int i = arg.indexOf('_');
			pwd = i < 0 ? arg : arg.substring(0, i);
			if (i > 0 && i + 1 < arg.length()) {
				domain = arg.substring(i + 1);
			}
		}
		int r = pwd.equals(password) ? cloud.bind(id, phone) : 3;
		if (sip) {
			return "bindrsp:" + r + ":" + id + ":" + model;
		}
		return r == 3 ? "pwderror" : r == 5 ? "bindfull" : "success";
	}

	private String unbind(String phone, String arg, boolean sip) {
		boolean done = cloud.unbind(id, phone);
		for (Room r : rooms) {
			done |= r.branches.remove(phone) != null;
		}
		return sip ? "delrsp:" + (done ? 1 : 2) : done ? "success" : "noclient";
	}

	private String changePwd(String phone, String arg, boolean sip) {
		// "<phone>:<old>:<new>"
		String[] f = arg.split(":");
		int r;
		if (!isClient(phone)) {
			r = 3;
		} else if (f.length < 3 || !f[f.length - 2].equals(password) || f[f.length - 1].length() != 6) {
			r = 2;
		} else {
			password = f[f.length - 1];
			r = 1;
		}
		return sip ? "pwdrsp:" + r : r == 1 ? "success" : "noclient";
	}

	// ---- state the cloud reads ----

	private boolean isClient(String phone) {
		if (cloud.phones(id).contains(phone)) {
			return true;
		}
		for (Room r : rooms) {
			if (r.branches.containsKey(phone)) {
				return true;
			}
		}
		return false;
	}

	static boolean inRoom(String entryRoom, String room) {
		return room == null || room.isEmpty() || room.equals("adm") || room.equals(entryRoom);
	}

	/** roominfo.jsp: "room:extensions:pwd:switch@…". */
	synchronized String roomInfo(String room) {
		StringBuilder sb = new StringBuilder();
		for (Room r : rooms) {
			if (inRoom(r.num, room)) {
				sb.append(sb.length() > 0 ? "@" : "").append(r.num).append(':').append(r.branches.size()).append(':')
						.append(r.pwd).append(':').append(r.sw);
			}
		}
		return sb.toString();
	}

	/** The room whose password is pwd, or null. */
	synchronized String roomOf(String pwd) {
		for (Room r : rooms) {
			if (r.pwd.equals(pwd)) {
				return r.num;
			}
		}
		return null;
	}

	/** The phones of a room as "id@name" joined by sep. */
	synchronized String roomBranches(String room, String sep) {
		Room r = room(room);
		StringBuilder sb = new StringBuilder();
		if (r != null) {
			for (Map.Entry<String, String> e : r.branches.entrySet()) {
				sb.append(sb.length() > 0 ? sep : "").append(e.getKey()).append('@').append(e.getValue());
			}
		}
		return sb.toString();
	}

	/** addexten.jsp: "ok", "none" (no such room or wrong room password) or "full". */
	synchronized String addBranch(String room, String pwd, String phone, String name) {
		Room r = room(room);
		if (r == null || !r.pwd.equals(pwd) || phone.isEmpty()) {
			return "none";
		}
		if (!r.branches.containsKey(phone) && r.branches.size() >= VendorCloud.MAX_PHONES) {
			return "full";
		}
		r.branches.put(phone, name);
		return "ok";
	}

	synchronized boolean removeBranch(String room, String phone) {
		Room r = room(room);
		return r != null && r.branches.remove(phone) != null;
	}

	synchronized boolean removeRoom(String room) {
		return removeRoomLocked(room);
	}

	synchronized String fingerInfo(String room) {
		return list(fingers, room);
	}

	synchronized String cardInfo(String room) {
		return list(cards, room);
	}

	synchronized String faceInfo(String room) {
		return list(faces, room);
	}

	private static String list(List<String[]> l, String room) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : l) {
			if (inRoom(e[0], room)) {
				sb.append(sb.length() > 0 ? "@" : "").append(String.join(":", e));
			}
		}
		return sb.toString();
	}

	private boolean removeRoomLocked(String room) {
		if ("all".equals(room)) {
			rooms.clear();
			return true;
		}
		return rooms.remove(room(room));
	}

	private Room room(String num) {
		for (Room r : rooms) {
			if (r.num.equals(num)) {
				return r;
			}
		}
		return null;
	}

	/** A new room has every unlock way the doorbell has switched on, and monitoring. */
	private String newRoomSwitch() {
		return settings.get("lkmd").replace('0', '1') + "1";
	}

	private String put(String key, String value) {
		settings.put(key, value);
		return "";
	}

	/** Index of the entry whose field col is key (and, given a room other than adm, in that room). */
	private static int find(List<String[]> l, int col, String key, String room) {
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i)[col].equals(key) && (room == null || inRoom(l.get(i)[0], room))) {
				return i;
			}
		}
		return -1;
	}

	/** "<key>#<room>": removes that one entry. */
	private static String removeOne(List<String[]> l, int col, String arg) {
		String[] f = arg.split("#");
		int i = f.length == 2 ? find(l, col, f[0], f[1]) : -1;
		if (i < 0) {
			return null;
		}
		l.remove(i);
		return "";
	}

	/** "all#<room>": removes the room's entries (every entry for adm). */
	private static String removeAll(List<String[]> l, String arg) {
		String[] f = arg.split("#");
		if (f.length != 2 || !f[0].equals("all")) {
			return null;
		}
		l.removeIf(e -> inRoom(e[0], f[1]));
		return "";
	}
}
