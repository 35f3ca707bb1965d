// Stands in for the MQTT broker the app and the doorbells talk through: starts Debian's mosquitto
// on 127.0.0.1:1883 as a child process when nothing listens there yet, and stops it on JVM exit.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Broker {
	public static final int PORT = 1883;
	public static final String URI = "tcp://" + StandIns.HOST + ":" + PORT;

	private static Process process;

	private Broker() {
	}

	public static synchronized void start() throws IOException {
		if (listening()) {
			return;
		}
		process = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		final Process p = process;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		long end = System.currentTimeMillis() + 10000;
		while (!listening()) {
			if (!p.isAlive() || System.currentTimeMillis() > end) {
				p.destroy();
				throw new IOException("mosquitto did not start on port " + PORT);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		}
	}

	static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(StandIns.HOST, PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
