// Stand-in for the YouTube extractor library's stream entry: one format (itag and URL) of the player data.
package amo.utils.yth.model;

public class YTMedia {
	private int itag;
	private String url;

	public int getItag() {
		return itag;
	}

	public String getUrl() {
		return url;
	}
}
