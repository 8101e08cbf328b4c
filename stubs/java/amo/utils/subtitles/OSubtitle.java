// Stand-in for the subtitle client library's search result: one entry of the service's JSON answer (its field names).
package amo.utils.subtitles;

public class OSubtitle {
	private String SubFileName, SubLanguageID, ISO639, LanguageName, SubFormat, SubDownloadLink, MovieName;

	public String getSubFileName() {
		return SubFileName;
	}

	public String getSubLanguageID() {
		return SubLanguageID;
	}

	public String getISO639() {
		return ISO639;
	}

	public String getLanguageName() {
		return LanguageName;
	}

	public String getSubFormat() {
		return SubFormat;
	}

	public String getSubDownloadLink() {
		return SubDownloadLink;
	}

	public String getMovieName() {
		return MovieName;
	}
}
