// Stand-in for the subtitle client library: a REST search (/search/query-.../sublanguageid-...) at system property "subtitles.base" (default https://rest.opensubtitles.org), answered on the main thread.
package amo.utils.subtitles;

import android.content.Context;
import android.os.Handler;
import com.google.gson.Gson;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class AsyncSubtitles {
	public interface SubtitlesInterface {
		void onSubtitlesListFound(List<OSubtitle> list);

		void onSubtitleDownload(boolean downloaded);

		void onOSError(int code);
	}

	/** Error codes besides an HTTP status: -1 nothing found, -2 the service could not be reached or read. */
	private static final int NO_RESULT = -1, FAILED = -2;
	private final Handler mainHandler;
	private final SubtitlesInterface listener;
	private String[] languages;
	private ORequest request;

	public AsyncSubtitles(Context context, SubtitlesInterface listener) {
		this.mainHandler = new Handler(context.getMainLooper());
		this.listener = listener;
	}

	public void setLanguagesArray(String[] languages) {
		this.languages = languages;
	}

	public void setNeededParamsToSearch(ORequest request) {
		this.request = request;
	}

	/** Searches on a worker thread; the results, or the error code, go to the listener on the main thread. */
	public void getPossibleSubtitle() {
		final ORequest req = request;
		final String[] langs = languages != null ? languages : req.languages;
		new Thread(() -> {
			try {
				StringBuilder url = new StringBuilder(System.getProperty("subtitles.base", "https://rest.opensubtitles.org")).append("/search");
				segment(url, "imdbid", req.imdbId);
				segment(url, "query", req.query == null ? null : req.query.toLowerCase());
				segment(url, "sublanguageid", langs == null ? null : String.join(",", langs));
				segment(url, "tag", req.tag);
				HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				conn.setRequestProperty("X-User-Agent", "Castie");
				int code = conn.getResponseCode();
				if (code != 200) {
					mainHandler.post(() -> listener.onOSError(code));
					return;
				}
				OSubtitle[] found;
				try (Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
					found = new Gson().fromJson(in, OSubtitle[].class);
				}
				if (found == null || found.length == 0)
					mainHandler.post(() -> listener.onOSError(NO_RESULT));
				else
					mainHandler.post(() -> listener.onSubtitlesListFound(Arrays.asList(found)));
			} catch (Exception e) {
				mainHandler.post(() -> listener.onOSError(FAILED));
			}
		}, "AsyncSubtitles").start();
	}

	private static void segment(StringBuilder url, String key, String value) throws Exception {
		if (value != null && !value.isEmpty())
			url.append('/').append(key).append('-').append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
	}
}
