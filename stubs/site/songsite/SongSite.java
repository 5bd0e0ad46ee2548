/*
 * Stand-in for the song site that the app reads at the strings xinge_base_url, xinge_file_url and
 * xinge_cv_url: the real site cannot be reached here. It serves one folder of songs on a port of
 * this machine (127.0.0.1). The folder holds the song files, their covers and songs.txt, one song a
 * line: file, cover, album, title, singer, company and date (yyyy-MM-dd), separated by tabs.
 *   /             the listing page in GBK, a record a song; text that GBK lacks is a numeric entity
 *   /file/<sid>   the song's path after the base URL, on the first line
 *   /songs/<sid>  the song file, with its Content-Length
 *   /cv/<cv>      the cover image
 * sid and cv are the MD5 of the file names (32 hex characters) with .mp3 and .jpg.
 * Run: java stubs/site/songsite/SongSite.java [folder: stubs/site/songs] [port: 18650]
 */
package songsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SongSite {
	public static final int PORT = 18650;
	private final Map<String, File> files = new HashMap<String, File>();
	private final StringBuilder records = new StringBuilder();
	private final HttpServer server;

	public SongSite(File folder, int port) throws IOException {
		for (String line : Files.readAllLines(new File(folder, "songs.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f.length < 7) {
				continue;
			}
			String sid = md5(f[0]) + ".mp3", cv = md5(f[1]) + ".jpg";
			files.put("/songs/" + sid, new File(folder, f[0]));
			files.put("/cv/" + cv, new File(folder, f[1]));
			records.append("{sid:'").append(sid).append("',al:'").append(html(f[2])).append("',ti:'")
					.append(html(f[3])).append("',si:'").append(html(f[4])).append("',cp:'").append(html(f[5]))
					.append("',da:'").append(f[6]).append("',cv:'").append(cv)
					.append("',lrc:'',dl:'',tl:'',ico:0},\n");
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/")) {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
			body = ("<html><head><meta charset=\"gbk\"></head><body><script>\nvar songs=[\n" + records
					+ "];\n</script></body></html>\n").getBytes("GBK");
		} else if (path.startsWith("/file/") && files.containsKey("/songs/" + path.substring(6))) {
			body = ("songs/" + path.substring(6) + "\n").getBytes(StandardCharsets.UTF_8);
		} else if (files.containsKey(path)) {
			body = Files.readAllBytes(files.get(path).toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Text as the page carries it: &, < and > as named entities, quotes and what GBK lacks as numeric ones. */
	private static String html(String text) {
		CharsetEncoder gbk = Charset.forName("GBK").newEncoder();
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '&') {
				out.append("&amp;");
			} else if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '\'' || !gbk.canEncode(c)) {
				out.append("&#").append((int) c).append(';');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String md5(String name) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/site/songs");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		new SongSite(folder, port);
		System.out.println("Song site at http://127.0.0.1:" + port + "/ serving " + folder);
	}
}
