// Stand-in for the subtitle client library's search request: IMDb id, free-text query, tag and languages.
package amo.utils.subtitles;

public class ORequest {
	final String imdbId, query, tag;
	final String[] languages;

	public ORequest(String imdbId, String query, String tag, String[] languages) {
		this.imdbId = imdbId;
		this.query = query;
		this.tag = tag;
		this.languages = languages;
	}
}
