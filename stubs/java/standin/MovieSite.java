// Stand-in for the movie-information site (IMDb: www.imdb.com title search, m.imdb.com title pages) on 127.0.0.1: an HTTP proxy (plain requests and CONNECT, then TLS with its own certificate, see trustStore()) that answers as that site from a list of movies and forwards nothing; point the HTTP client's proxy setting (e.g. -Dhttp.proxyHost/-Dhttps.proxyHost=127.0.0.1 with the ports) at it.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MovieSite {
	static final String[] HOSTS = {"www.imdb.com", "m.imdb.com"};
	private static final char[] PASS = "standin".toCharArray();
	private final ServerSocket server;
	/** id, title, year, genre, rating, minutes, description (one tab-separated line each). */
	private final List<String[]> movies = new ArrayList<>();
	private final SSLContext tls;
	private final KeyStore trust;

	private MovieSite(int port, File list) throws Exception {
		for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
			if (line.split("\t").length == 7)
				movies.add(line.split("\t"));
		// A key and certificate for the site's hosts, made by the JDK's keytool.
		File ks = File.createTempFile("moviesite", ".p12");
		ks.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "site", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", HOSTS), "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS)).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			key.load(in, PASS);
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, PASS);
		tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);
		trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("site", key.getCertificate("site"));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static MovieSite start(int port, File list) throws Exception {
		MovieSite site = new MovieSite(port, list);
		Thread t = new Thread(site::accept, "MovieSite");
		t.setDaemon(true);
		t.start();
		return site;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The site's certificate, for the client's trust store. */
	public KeyStore trustStore() {
		return trust;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "MovieSite request");
				t.setDaemon(true);
				t.start();
			} catch (IOException ignored) {
			}
		}
	}

	/** One request a connection: "GET http://host/path" as a proxy gets it, or CONNECT host:443 and then the request inside TLS. */
	private void serve(Socket s) {
		try (Socket c = s) {
			String[] req = head(c.getInputStream());
			Socket in = c;
			String target = req[1];
			// Any method is treated as GET, and only one request is read per connection, unlike
			// the real site; Connection: close below tells the client so.
			if (req[0].equals("CONNECT")) {
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				in = tls.getSocketFactory().createSocket(c, null, true);
				// CONNECT to any host is answered with this certificate and never tunnelled; hosts
				// other than HOSTS then get 404 from page().
				target = "https://" + target.replaceAll(":\\d+$", "") + head(in.getInputStream())[1];
			}
			String[] page = page(URI.create(target));
			byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
			OutputStream out = in.getOutputStream();
			out.write(("HTTP/1.1 " + page[0] + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (Exception ignored) {
		}
	}

	/** Reads the request head; returns the request line's words. */
	private static String[] head(InputStream in) throws IOException {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		for (int b; !h.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0; )
			h.write(b);
		return h.toString("ISO-8859-1").split("\r\n")[0].split(" ");
	}

	/** Status and HTML for a URL of the site: the title search, or a title page. */
	private String[] page(URI u) throws IOException {
		Matcher title = Pattern.compile("/title/(tt\\d+)/?").matcher(u.getPath());
		if (!Arrays.asList(HOSTS).contains(u.getHost()))
			return new String[]{"404 Not Found", "<html><body>Only the movie site is served here.</body></html>"};
		if (u.getPath().equals("/search/title")) {
			// Only the title parameter is read; every other search parameter is ignored.
			Matcher q = Pattern.compile("(?:^|&)title=([^&]*)").matcher(String.valueOf(u.getRawQuery()));
			List<String> words = words(q.find() ? URLDecoder.decode(q.group(1), "UTF-8") : "");
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Search results</title></head><body><div class=\"lister-list\">");
			for (String[] m : movies)
				if (!words.isEmpty() && words(m[1]).containsAll(words))
					html.append("<div class=\"lister-item\"><h3><a href=\"/title/").append(m[0]).append("/\">").append(Http.xml(m[1])).append("</a> (").append(m[2])
							.append(")</h3><div class=\"rating rating-list\" id=\"").append(m[0]).append("|imdb|advsearch\"></div></div>");
			return new String[]{"200 OK", html.append("</div></body></html>").toString()};
		}
		if (title.matches())
			for (String[] m : movies)
				if (m[0].equals(title.group(1)))
					return new String[]{"200 OK", "<!DOCTYPE html><html><head><title>" + Http.xml(m[1]) + " (" + m[2] + ")</title><meta name=\"description\" content=\""
							+ Http.xml(m[6]).replace("\"", "&quot;") + "\"></head><body><h1 itemprop=\"name\">" + Http.xml(m[1]) + "</h1><meta itemprop=\"contentRating\" content=\""
							+ m[4] + "\"><time itemprop=\"duration\" datetime=\"PT" + m[5] + "M\">" + m[5] + " min</time> <span itemprop=\"genre\">" + Http.xml(m[3])
							+ "</span></body></html>"};
		return new String[]{"404 Not Found", "<html><body>No such page.</body></html>"};
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	/** Arguments: [port (0 = any free)] [movie list, default stubs/data/movies.tsv]. Runs until killed. */
	public static void main(String[] args) throws Exception {
		MovieSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/data/movies.tsv"));
		System.out.println("-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + site.port() + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + site.port());
		Thread.currentThread().join();
	}
}
