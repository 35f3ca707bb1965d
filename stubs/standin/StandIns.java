// Starts the stand-ins for the app's other side on this machine: the MQTT broker (mosquitto), the
// vendor cloud (HTTP on 8080 and 6666), one MQTT doorbell and one legacy SIP doorbell. Tests call
// start(); "java standin.StandIns broker|cloud|doorbell|all" starts one part alone and blocks.
package standin;

import org.fenvavia.tinyWRAP.SipPeer;
import org.fenvavia.tinyWRAP.SipStack;

public final class StandIns {
	/** Where every stand-in listens; the app's domain setting points here. */
	public static final String HOST = "127.0.0.1";

	/** The MQTT doorbell (model contains "ewq"). */
	public static final String DOORBELL_ID = "201800000001";
	public static final String DOORBELL_PWD = "135790";
	public static final String DOORBELL_MODEL = "VD-ewq10";
	public static final String DOORBELL_QRCHECK = "Q73510";

	/** The legacy doorbell commanded by SIP MESSAGEs. */
	public static final String SIP_DOORBELL_ID = "201800000002";
	public static final String SIP_DOORBELL_PWD = "246801";
	public static final String SIP_DOORBELL_MODEL = "VD-S20";
	public static final String SIP_DOORBELL_QRCHECK = "Q73520";

	private static VendorCloud cloud;
	private static StandInDoorbell doorbell;
	private static StandInDoorbell sipDoorbell;

	private StandIns() {
	}

	/** Broker, cloud and both doorbells; a second call does nothing. */
	public static synchronized void start() {
		if (doorbell != null) {
			return;
		}
		try {
			Broker.start();
			cloud().start();
			doorbells();
			doorbell.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-ins did not start", e);
		}
	}

	public static synchronized VendorCloud cloud() {
		if (cloud == null) {
			cloud = new VendorCloud();
		}
		return cloud;
	}

	public static synchronized StandInDoorbell doorbell() {
		return doorbell;
	}

	public static synchronized StandInDoorbell sipDoorbell() {
		return sipDoorbell;
	}

	private static void doorbells() {
		if (doorbell == null) {
			sipDoorbell = new StandInDoorbell(SIP_DOORBELL_ID, SIP_DOORBELL_PWD, SIP_DOORBELL_MODEL, SIP_DOORBELL_QRCHECK, cloud());
			doorbell = new StandInDoorbell(DOORBELL_ID, DOORBELL_PWD, DOORBELL_MODEL, DOORBELL_QRCHECK, cloud());
			// both doorbells answer SIP MESSAGEs and calls through the SIP engine stand-in of this JVM
			for (final StandInDoorbell d : new StandInDoorbell[] { doorbell, sipDoorbell }) {
				SipStack.addPeer(d.id, new SipPeer() {
					public String onMessage(String fromUri, String body) {
						return d.answerSip(fromUri.replaceFirst("^sip:", "").replaceFirst("@.*", ""), body);
					}

					public boolean onInvite(String fromUri) {
						return true;
					}
				});
			}
		}
	}

	/** One part alone: "broker", "cloud", "doorbell" (needs a running broker; its bindings stay in this process) or "all". */
	public static void main(String[] args) throws Exception {
		String part = args.length > 0 ? args[0] : "all";
		switch (part) {
		case "broker":
			Broker.start();
			break;
		case "cloud":
			cloud().start();
			break;
		case "doorbell":
			synchronized (StandIns.class) {
				doorbells();
				doorbell.start();
			}
			break;
		case "all":
			start();
			break;
		default:
			System.err.println("usage: standin.StandIns broker|cloud|doorbell|all");
			System.exit(2);
		}
		System.out.println("stand-in " + part + " running on " + HOST + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}
}
