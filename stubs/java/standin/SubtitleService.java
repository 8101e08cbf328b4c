// Stand-in for the subtitle search service (REST: /search/query-<title>/sublanguageid-<codes> answering JSON) on 127.0.0.1, serving the .srt files of a folder named <Movie.Name>.<ISO 639-2 code>.srt; point the app at it with -Dsubtitles.base=<base()>.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class SubtitleService {
	private final HttpServer server;
	private final File folder;

	private SubtitleService(int port, File folder) throws IOException {
		this.folder = folder;
		server = Http.loopback(port);
		server.createContext("/search/", this::search);
		server.createContext("/download/", this::download);
	}

	public static SubtitleService start(int port, File folder) throws IOException {
		SubtitleService service = new SubtitleService(port, folder);
		service.server.start();
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	public String base() {
		return Http.base(server);
	}

	/** Every file whose movie name holds all words of the query, in one of the languages asked for (all when none). */
	private void search(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		for (String segment : ex.getRequestURI().getRawPath().substring("/search/".length()).split("/"))
			if (segment.contains("-"))
				params.put(segment.substring(0, segment.indexOf('-')), URLDecoder.decode(segment.substring(segment.indexOf('-') + 1), "UTF-8"));
		List<String> queryWords = words(params.getOrDefault("query", "")), langs = Arrays.asList(params.getOrDefault("sublanguageid", "all").split(","));
		List<Map<String, String>> found = new ArrayList<>();
		File[] files = folder.listFiles((dir, name) -> name.matches(".+\\.[a-z]{3}\\.srt"));
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName(), movie = name.substring(0, name.length() - 8), lang = name.substring(name.length() - 7, name.length() - 4);
				if (!words(movie).containsAll(queryWords) || !(langs.contains("all") || langs.contains(lang)))
					continue;
				Map<String, String> sub = new LinkedHashMap<>();
				// Each result carries only these few fields in this stub, where the real service
				// returns many more for each subtitle.
				sub.put("SubFileName", name);
				sub.put("MovieName", movie.replace('.', ' '));
				sub.put("SubLanguageID", lang);
				for (String iso : Locale.getISOLanguages())
					if (new Locale(iso).getISO3Language().equals(lang)) {
						sub.put("ISO639", iso);
						sub.put("LanguageName", new Locale(iso).getDisplayLanguage(Locale.ENGLISH));
					}
				sub.put("SubFormat", "srt");
				sub.put("SubDownloadLink", base() + "/download/" + URLEncoder.encode(name.substring(0, name.length() - 4), "UTF-8") + ".gz");
				found.add(sub);
			}
		}
		Http.send(ex, 200, "application/json", new Gson().toJson(found));
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	/** <name>.gz gives the file gzipped, <name>.srt as it is. */
	private void download(HttpExchange ex) throws IOException {
		String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/download/".length()), "UTF-8");
		File f = new File(folder, name.replaceAll("\\.gz$", ".srt"));
		if (name.contains("/") || !f.getName().endsWith(".srt") || !f.isFile()) {
			Http.send(ex, 404, "text/plain", "no such subtitle");
			return;
		}
		byte[] srt = Files.readAllBytes(f.toPath());
		if (name.endsWith(".gz")) {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
				out.write(srt);
			}
			Http.send(ex, 200, "application/gzip", gz.toByteArray());
		} else {
			Http.send(ex, 200, "application/x-subrip; charset=utf-8", srt);
		}
	}

	/** Arguments: [port (0 = any free)] [folder of .srt files, default stubs/data/subtitles]. Runs until killed. */
	public static void main(String[] args) throws IOException {
		SubtitleService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/data/subtitles"));
		System.out.println("-Dsubtitles.base=" + service.base());
	}
}
