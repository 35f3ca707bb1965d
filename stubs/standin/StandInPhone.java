// Stands in for another phone that a doorbell's administrator adds to a room as an extension: its
// QR code reads "<id>,<qrcheck>", the cloud's qrcheck.jsp answers for it "<area>,<pwd>,<id>,<model>,exten",
// and it accepts the administrator's SIP MESSAGE "addextenrep:<admin>:<pwd>:<device>:<room>:<roomPwd>:<model>"
// by joining the room at the cloud, answering "addextenrsp:<id>:ok" (":2" when refused).
package standin;

import org.fenvavia.tinyWRAP.SipPeer;
import org.fenvavia.tinyWRAP.SipStack;

public class StandInPhone {
	public final String id;
	public final String password;
	public final String qrcheck;
	public final String name;

	public StandInPhone(String id, String password, String qrcheck, String name, final VendorCloud cloud) {
		this.id = id;
		this.password = password;
		this.qrcheck = qrcheck;
		this.name = name;
		cloud.register(this);
		SipStack.addPeer(id, new SipPeer() {
			public String onMessage(String fromUri, String body) {
				String[] f = body.split(":", -1);
				if (f.length < 7 || !f[0].equals("addextenrep")) {
					return null;
				}
				StandInDoorbell d = cloud.doorbell(f[3]);
				boolean ok = f[2].equals(StandInPhone.this.password) && d != null
						&& d.addBranch(f[4], f[5], StandInPhone.this.id, StandInPhone.this.name).equals("ok");
				return "addextenrsp:" + StandInPhone.this.id + ":" + (ok ? "ok" : "2");
			}

			public boolean onInvite(String fromUri) {
				return false;
			}
		});
	}
}
