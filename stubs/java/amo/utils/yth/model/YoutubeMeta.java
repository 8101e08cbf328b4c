// Stand-in for the YouTube extractor library's video details (videoDetails of the player data).
package amo.utils.yth.model;

import java.util.List;

public class YoutubeMeta {
	private String videoId;
	private String title;
	private String lengthSeconds;
	private Thumbnail thumbnail;

	public String getVideoId() {
		return videoId;
	}

	public String getTitle() {
		return title;
	}

	public String getLengthSeconds() {
		return lengthSeconds;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	public static class Thumbnail {
		private List<ThumbnailsItem> thumbnails;

		public List<ThumbnailsItem> getThumbnails() {
			return thumbnails;
		}

		public static class ThumbnailsItem {
			private String url;

			public String getUrl() {
				return url;
			}
		}
	}
}
