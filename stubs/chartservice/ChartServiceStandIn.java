/*
 * STAND-IN for the chart service, which can't be had here. Not the real service: a small HTTPS
 * server that answers the requests the app makes, from its own data folder (stubs/chartservice/data).
 *
 *  GET /sstview/ChartConf/<file>              the category, area and zone lists
 *  GET /sstview/getCharts.php?path=P&zone=Z&region=R
 *                                             JSON array of {"image": name} for the chart files in
 *                                             data/P named R_yyMMdd_hhmm(a|p)_Z_source_stars.png
 *  GET /sstview/sstcharts                     login check, HTTP Basic against accounts.txt
 *  GET /sstview/<P><name>                     a chart image, HTTP Basic against accounts.txt
 *  GET /sstview/forgotPassword.php?email=E    answers from accounts.txt
 *
 * accounts.txt holds one "username:password:email" a line. A wrong password answers "bad password".
 * The six host names of the code point here through stubs/hosts (-Djdk.net.hosts.file) and the
 * certificate in standin.p12 (trusted through truststore.p12, -Djavax.net.ssl.trustStore).
 *
 * Run: java stubs/chartservice/ChartServiceStandIn.java stubs/chartservice/data 443 stubs/chartservice/standin.p12
 * (the tests start it so, through sat.terrafin.StandIn).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChartServiceStandIn {

	private final File data;

	private ChartServiceStandIn(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("chart service stand-in on port " + args[1] + ", data " + args[0]);
	}

	private static void start(File data, int port, File keystore) throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		ChartServiceStandIn standIn = new ChartServiceStandIn(data);
		server.createContext("/sstview/", exchange -> {
			try {
				standIn.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/sstview/".length());
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.equals("getCharts.php")) {
			reply(exchange, 200, "application/json", charts(query.get("path"), query.get("zone"), query.get("region")));
		} else if (path.equals("forgotPassword.php")) {
			reply(exchange, 200, "text/plain", forgotPassword(query.get("email")).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("sstcharts")) {
			String user = authorizedUser(exchange);
			if (user != null) {
				reply(exchange, 200, "text/plain", ("sstcharts: welcome " + user).getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.startsWith("ChartConf/")) {
			serveFile(exchange, new File(data, path), "text/xml");
		} else if (!path.contains("..") && !path.equals("accounts.txt") && authorizedUser(exchange) != null) {
			serveFile(exchange, new File(data, path), "image/png");
		}
	}

	/** The chart files of the category folder for a zone and region, by the name rule above. */
	private byte[] charts(String folder, String zone, String region) {
		StringBuilder json = new StringBuilder("[");
		File[] files = folder == null || folder.contains("..") ? null : new File(data, folder).listFiles();
		List<String> names = new ArrayList<>();
		if (files != null) {
			for (File file : files) {
				String[] fields = file.getName().split("_");
				if (fields.length == 6 && fields[0].equals(region) && fields[3].equals(zone)) {
					names.add(file.getName());
				}
			}
		}
		names.sort(null);
		for (String name : names) {
			json.append(json.length() > 1 ? "," : "").append("{\"image\":\"").append(name).append("\"}");
		}
		return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
	}

	private String forgotPassword(String email) throws IOException {
		for (String[] account : accounts()) {
			if (account[2].equalsIgnoreCase(email)) {
				return "Your password has been sent to " + email + ".";
			}
		}
		return "No account was found for " + email + ".";
	}

	/**
	 * The user of a good HTTP Basic header. Otherwise answers 401 with a challenge, and with
	 * "bad password" where credentials were given, and returns null.
	 */
	private String authorizedUser(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			for (String[] account : accounts()) {
				if (credentials.length == 2 && account[0].equals(credentials[0]) && account[1].equals(credentials[1])) {
					return account[0];
				}
			}
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sstview\"");
		reply(exchange, 401, "text/plain", (header == null ? "authorization required" : "bad password")
				.getBytes(StandardCharsets.UTF_8));
		return null;
	}

	private List<String[]> accounts() throws IOException {
		List<String[]> accounts = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, "accounts.txt").toPath())) {
			String[] fields = line.trim().split(":");
			if (fields.length == 3) {
				accounts.add(fields);
			}
		}
		return accounts;
	}

	private static void serveFile(HttpExchange exchange, File file, String type) throws IOException {
		if (file.isFile()) {
			reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
