// Stand-in for the e-form register's package download (formulare.slovensko.sk,
// /_layouts/eFLCM/GetEFormArtefact.aspx?ac=4&vid=<id>&sid=&vh=<major>&vl=<minor>): answers with the
// form package as a ZIP, zipped on request from its own folder <packages>/<id>/<major>.<minor>/.
package stubs.eforms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EformsStandIn {

	public static final String PATH = "/_layouts/eFLCM/GetEFormArtefact.aspx";

	private final HttpServer server;
	private final Path packages;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18085;
		EformsStandIn standIn = start(port, Path.of(args.length > 1 ? args[1] : "stubs/eforms/packages"));
		System.out.println("e-form package stand-in listening; start the program with -DpodpisujEformsUrl=" + standIn.getUrl());
	}

	public static EformsStandIn start(int port, Path packages) throws IOException {
		return new EformsStandIn(port, packages);
	}

	private EformsStandIn(int port, Path packages) throws IOException {
		this.packages = packages.toAbsolutePath().normalize();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/** The value for the program's podpisujEformsUrl setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			int status = 404;
			byte[] body = "No such form package.".getBytes(StandardCharsets.UTF_8);
			String contentType = "text/plain; charset=UTF-8";
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			String id = query.getOrDefault("vid", "");
			String major = query.getOrDefault("vh", "");
			String minor = query.getOrDefault("vl", "");
			if (!exchange.getRequestURI().getPath().equals(PATH) || !"4".equals(query.get("ac"))
					|| !major.matches("[0-9]+") || !minor.matches("[0-9]+") || id.isEmpty()) {
				status = 400;
				body = ("Expected " + PATH + "?ac=4&vid=<id>&sid=&vh=<major>&vl=<minor>").getBytes(StandardCharsets.UTF_8);
			} else {
				Path dir = packages.resolve(id).resolve(major + "." + minor).normalize();
				if (dir.startsWith(packages) && Files.isDirectory(dir)) {
					body = zip(dir);
					status = 200;
					contentType = "application/zip";
				}
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream outputStream = exchange.getResponseBody()) {
				outputStream.write(body);
			}
		}
	}

	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().toList();
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
