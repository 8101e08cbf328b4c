// Stand-in for the YouTube stream extractor library: fetches the watch page at system property "yth.base" (default https://www.youtube.com) and reads the player data it carries.
package amo.utils.yth;

import amo.utils.yth.model.YTMedia;
import amo.utils.yth.model.YoutubeMeta;
import android.content.Context;
import android.os.Handler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeStreamExtractor {
	public interface ExtractorListner {
		void onExtractionGoesWrong(ExtractorException e);

		void onExtractionDone(List<YTMedia> adaptive, List<YTMedia> muxed, YoutubeMeta meta);
	}

	private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/|/v/)([\\w-]+)");
	private final Handler mainHandler;
	private final ExtractorListner listener;
	private String cookie;

	public YoutubeStreamExtractor(Context context, ExtractorListner listener) {
		this.mainHandler = new Handler(context.getMainLooper());
		this.listener = listener;
	}

	/** Sends the signed-out consent cookie, so the watch page comes without the consent interstitial. */
	public YoutubeStreamExtractor useDefaultLogin() {
		cookie = "CONSENT=YES+";
		return this;
	}

	/** Reads the streams of the video named by the URL on a worker thread; the listener is called on the main thread. */
	public void Extract(final String videoUrl) {
		new Thread(() -> {
			try {
				Matcher m = VIDEO_ID.matcher(videoUrl);
				if (!m.find())
					throw new ExtractorException("No video id in " + videoUrl);
				JsonObject player = playerResponse(System.getProperty("yth.base", "https://www.youtube.com") + "/watch?v=" + m.group(1));
				JsonObject status = player.getAsJsonObject("playabilityStatus");
				if (status != null && !"OK".equals(status.get("status").getAsString()))
					throw new ExtractorException("Not playable: " + (status.has("reason") ? status.get("reason").getAsString() : status.get("status").getAsString()));
				JsonObject streams = player.getAsJsonObject("streamingData");
				if (streams == null || !player.has("videoDetails"))
					throw new ExtractorException("No streaming data for " + m.group(1));
				Gson gson = new Gson();
				YoutubeMeta meta = gson.fromJson(player.get("videoDetails"), YoutubeMeta.class);
				List<YTMedia> adaptive = formats(gson, streams.get("adaptiveFormats")), muxed = formats(gson, streams.get("formats"));
				mainHandler.post(() -> listener.onExtractionDone(adaptive, muxed, meta));
			} catch (Exception e) {
				ExtractorException ee = e instanceof ExtractorException ? (ExtractorException) e : new ExtractorException(e.toString());
				mainHandler.post(() -> listener.onExtractionGoesWrong(ee));
			}
		}, "YoutubeStreamExtractor").start();
	}

	private JsonObject playerResponse(String pageUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0");
		conn.setRequestProperty("Accept-Language", "en-US,en");
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (conn.getResponseCode() != 200)
			throw new ExtractorException("HTTP " + conn.getResponseCode() + " for " + pageUrl);
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0; )
				page.write(buf, 0, n);
		}
		String html = page.toString("UTF-8");
		int at = html.indexOf("ytInitialPlayerResponse");
		at = at < 0 ? -1 : html.indexOf('{', at);
		if (at < 0)
			throw new ExtractorException("No player data in " + pageUrl);
		// reads the one JSON object that starts there; the script text after it is left alone
		JsonReader reader = new JsonReader(new StringReader(html.substring(at)));
		reader.setLenient(true);
		return JsonParser.parseReader(reader).getAsJsonObject();
	}

	/** Formats carrying a plain URL; ciphered ones (signatureCipher only) are skipped. */
	private static List<YTMedia> formats(Gson gson, JsonElement array) {
		List<YTMedia> list = new ArrayList<>();
		if (array != null)
			for (YTMedia media : gson.<List<YTMedia>>fromJson(array, new TypeToken<List<YTMedia>>() {}.getType()))
				if (media.getUrl() != null)
					list.add(media);
		return list;
	}
}
