/*
 * Holds one bookmark's title, link, art link and creation text as mutable strings. Each field
 * starts empty, but the constructor and setters store whatever they receive, null included.
 * toString shows only the title and link.
 */
package amo.castie.roku;

public class CastieBookmark {	

		private String bookTitle = "";
		private String bookUrl = "";
		private String bookArtUrl = "";
		private String createdOn = "";
		 
		public CastieBookmark(String bookTitle, String bookUrl, String bookArtUrl, String created ) {
			this.bookTitle = bookTitle;
			this.bookUrl = bookUrl;
			this.bookArtUrl = bookArtUrl;
			this.createdOn = created;
		}
	 
		public String getTitle() {
			return bookTitle;
		}
	 
		public String getUrl() {
			return bookUrl;
		}
	 
		public String getArtUrl() {
			return bookArtUrl;
		}
		 
		public String getCreated() {
			return createdOn;
		}
	 
		@Override
		public String toString() {
			return String.format("(title=%s, url=%s)", bookTitle, bookUrl);
		}
	
		public void setTitle(String title){
			bookTitle = title;
		}
		
		public void setUrl(String url){
			bookUrl = url;
		}
		
		public void setArtUrl(String artUrl){
			bookArtUrl = artUrl;
		}
		
		public void setCreatedOn(String created){
			createdOn = created;
		}

}
