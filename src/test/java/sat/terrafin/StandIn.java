package sat.terrafin;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the chart service stand-in (stubs/chartservice) in its own JVM, once for the test run,
 * and waits until it answers on port 443.
 */
public final class StandIn {

	private static final String STARTED = "standin.started";

	private StandIn() {}

	public static synchronized void start() {
		// A system property marks the start across Robolectric's class loaders.
		if (System.getProperty(STARTED) != null) {
			return;
		}
		try {
			File dir = new File(System.getProperty("standin.dir"));
			Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					new File(dir, "ChartServiceStandIn.java").getPath(), new File(dir, "data").getPath(), "443",
					new File(dir, "standin.p12").getPath()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			for (int tries = 0; tries < 300; tries++) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 200);
					System.setProperty(STARTED, "true");
					return;
				} catch (Exception notYet) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("chart service stand-in did not start", e);
		}
		throw new IllegalStateException("chart service stand-in did not answer on port 443");
	}
}
