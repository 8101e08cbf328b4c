// Stand-in for the YouTube video site on 127.0.0.1: watch pages carrying player data (ytInitialPlayerResponse) for local media files, which it also serves; point the app at it with -Dyth.base=<base()>.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class VideoSite {
	/** Muxed 18 (360p) and 22 (720p mp4); adaptive 137 (video only) and 140 (audio only), all served from the one file. */
	static final int[] MUXED = {18, 22}, ADAPTIVE = {137, 140};
	private final HttpServer server;
	private final Map<String, Object[]> videos = new LinkedHashMap<>();
	private final Gson gson = new Gson();

	private VideoSite(int port) throws IOException {
		server = Http.loopback(port);
		server.createContext("/watch", this::watch);
		server.createContext("/videoplayback", this::media);
		server.createContext("/vi/", this::thumbnail);
	}

	public static VideoSite start(int port) throws IOException {
		VideoSite site = new VideoSite(port);
		site.server.start();
		return site;
	}

	public void stop() {
		server.stop(0);
	}

	public String base() {
		return Http.base(server);
	}

	/** Publishes a media file; returns its video id (watch page: base() + "/watch?v=" + id). */
	public String add(File media, String title, int lengthSeconds) {
		return add(media, title, lengthSeconds, true);
	}

	/** As add; when adaptive is false the page lists only the muxed formats. */
	public synchronized String add(File media, String title, int lengthSeconds, boolean adaptive) {
		String id = String.format("vid%08d", videos.size() + 1);
		videos.put(id, new Object[]{media, title, lengthSeconds, adaptive});
		return id;
	}

	private static String param(HttpExchange ex, String name) {
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
		return m.find() ? m.group(1) : "";
	}

	private synchronized Object[] video(String id) {
		return videos.get(id);
	}

	private void watch(HttpExchange ex) throws IOException {
		String id = param(ex, "v");
		Object[] v = video(id);
		String player;
		if (v == null) {
			player = "{\"playabilityStatus\":{\"status\":\"ERROR\",\"reason\":\"Video unavailable\"}}";
		} else {
			// named .mp4, as apps tell media by extension (or by YouTube's own stream host, which a loopback site is not)
			String play = base() + "/videoplayback/" + id + ".mp4?id=" + id + "&itag=";
			player = "{\"playabilityStatus\":{\"status\":\"OK\"},\"videoDetails\":{\"videoId\":" + gson.toJson(id) + ",\"title\":" + gson.toJson(v[1])
					+ ",\"lengthSeconds\":\"" + v[2] + "\",\"thumbnail\":{\"thumbnails\":[{\"url\":" + gson.toJson(base() + "/vi/" + id + "/default.jpg")
					+ ",\"width\":120,\"height\":90}]}},\"streamingData\":{\"formats\":[" + formats(MUXED, play) + "],\"adaptiveFormats\":[" + formats((Boolean) v[3] ? ADAPTIVE : new int[0], play) + "]}}";
		}
		Http.send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + (v == null ? "" : Http.xml((String) v[1]))
				+ "</title></head><body><script>var ytInitialPlayerResponse = " + player + ";var meta = {};</script></body></html>");
	}

	private String formats(int[] itags, String play) {
		StringBuilder s = new StringBuilder();
		for (int itag : itags)
			s.append(s.length() > 0 ? "," : "").append("{\"itag\":").append(itag).append(",\"url\":").append(gson.toJson(play + itag))
					.append(",\"mimeType\":\"").append(itag == 140 ? "audio/mp4" : "video/mp4").append("\"}");
		return s.toString();
	}

	/** The media file, whole or the one byte range asked for. */
	private void media(HttpExchange ex) throws IOException {
		Object[] v = video(param(ex, "id"));
		if (v == null) {
			Http.send(ex, 404, "text/plain", "no such video");
			return;
		}
		try (RandomAccessFile file = new RandomAccessFile((File) v[0], "r")) {
			long size = file.length(), from = 0, to = size - 1;
			Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
			// Only ranges with a start get a 206. A suffix range such as bytes=-500 gets the whole
			// file with 200, where HTTP sends the last 500 bytes, and a start past the end gets no
			// 416.
			boolean partial = range.matches() && !range.group(1).isEmpty();
			if (partial) {
				from = Long.parseLong(range.group(1));
				to = range.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(range.group(2)));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
			}
			ex.getResponseHeaders().set("Content-Type", param(ex, "itag").equals("140") ? "audio/mp4" : "video/mp4");
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : to - from + 1);
			try (OutputStream out = ex.getResponseBody()) {
				file.seek(from);
				byte[] buf = new byte[65536];
				for (long left = head ? 0 : to - from + 1; left > 0; ) {
					int n = file.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0)
						break;
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}
	}

	/** A plain 120x90 JPEG as the video's thumbnail. */
	private void thumbnail(HttpExchange ex) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 120; x++)
				image.setRGB(x, y, 0x204060 + (x << 8));
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpg);
		Http.send(ex, 200, "image/jpeg", jpg.toByteArray());
	}

	/** Arguments: port (0 = any free), media file, [title], [length in seconds]. Runs until killed. */
	public static void main(String[] args) throws IOException {
		VideoSite site = start(Integer.parseInt(args[0]));
		String id = site.add(new File(args[1]), args.length > 2 ? args[2] : new File(args[1]).getName(), args.length > 3 ? Integer.parseInt(args[3]) : 60);
		System.out.println("-Dyth.base=" + site.base() + "  watch page: " + site.base() + "/watch?v=" + id);
	}
}
