/*
 * Holds one browsable entry: its location, titles, and flags for folder, media, Samba and cover.
 * It also holds optional server fields such as URIP, item and control URLs, and object and parent
 * IDs. The five-argument constructor, when serverFolder is false, derives the title from the last
 * path segment of the location and the readable title from Utils.stripTitle of that title. When
 * serverFolder is true, both titles are the raw location. The remaining members are plain
 * accessors, and isBrowseable mirrors the folder flag.
 */
package amo.castie.roku;

import amo.utils.Utils;

public class MediaObject {

    private String objectID;
    private String parentID;
    private String location;
    private boolean folder;
    private boolean media;
    private boolean hasCover = false;
    private String title;
    private String coverLocation;
    private boolean samba;
    private String readableTitle;
    private String URIP;
    private String itemURL;
    private String controlURL;
    /**
     * Numeric category that MediaItemAdapter maps to a placeholder icon.
     */
    private int kind = 0;
    private String desc;

	private String search;
    private String duration;
	private String subinfo;

    /**
     * Uses the given title unchanged as both the title and the readable title, with no stripping.
     */
    public MediaObject(String mediaURL, boolean samba, boolean folder, int kind, String title) {
    	this.location = mediaURL;
    	this.title = title;
    	this.readableTitle = title;
    	this.samba = samba;
    	this.folder = folder;
    	this.kind = kind;
    }
    

    /**
     * Derives titles from mediaURL, which must be non-null. The kind 7 branch handles folder
     * names.
     */
    public MediaObject(String mediaURL, boolean samba, boolean folder, boolean serverFolder, int kind) {
    	if (serverFolder == false) {
	    	this.location = mediaURL;
	       	if (kind != 7) {
	       		// Title is the file name without its extension
	       		int sI = mediaURL.lastIndexOf("/");
		    	if (sI == -1) { sI = 0; }
		    	int eI = mediaURL.lastIndexOf(".");
		    	if (eI == -1) { eI = mediaURL.length(); }
				if (eI < sI) { eI = mediaURL.length(); }
		    	this.title = mediaURL.substring(sI+1, eI);

	       	} else {
		       	// A non-Samba kind 7 entry keeps everything after the last slash, extension
		       	// included.
		       	if (samba == false) {
			    	int sI = mediaURL.lastIndexOf("/");
			    	if (sI == -1) { sI = 0; }
			    	this.title = mediaURL.substring(sI+1, mediaURL.length());
		       	} else {
		       		// Samba folder paths end with a slash
		       		String vv = mediaURL.substring(0, mediaURL.length()-1);
			    	int sI = vv.lastIndexOf("/");
			    	if (sI == -1) { sI = 0; }
			    	this.title = vv.substring(sI+1, vv.length());
		       	}
	       	}

	        // The readable title is derived from the title just computed, so this line must follow
	        // the branches above.
	        this.readableTitle = Utils.stripTitle(title);
	    	this.samba = samba;
	    	this.folder = folder;
	    	this.kind = kind;
    	} else {
	    	// Server folders keep the whole location as both titles.
	    	this.location = mediaURL;
	    	this.title = mediaURL;
	    	this.readableTitle = mediaURL;
	    	this.samba = samba;
	    	this.folder = folder;
	    	this.kind = kind;

    	}
    }
    
    public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getReadableTitle() {
		return readableTitle;
	}

	public void setReadableTitle(String readableTitle) {
		this.readableTitle = readableTitle;
	}


	public String getSubinfo() {
		return subinfo;
	}

	public void setSubinfo(String subinfo) {
		this.subinfo = subinfo;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getURIP() {
        return URIP;
    }

    public void setURIP(String URIP) {
        this.URIP = URIP;
    }

    public String getItemURL() {
        return itemURL;
    }

    public void setItemUrl(String itemURL) {
        this.itemURL = itemURL;
    }

    public String getControlURL() {
        return controlURL;
    }

    public void setControlURL(String controlURL) {
        this.controlURL = controlURL;
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
 
    
    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    // Rows that open a level rather than play
    public boolean isBrowseable() {
        return folder;
    }

    public boolean isMedia() {
        return media;
    }

    public void setMedia(boolean media) {
        this.media = media;
    }

    /**
     * When true, MediaItemAdapter loads coverLocation for non-image rows instead of a placeholder.
     */
    public boolean isHasCover() {
        return hasCover;
    }

    public void setHasCover(boolean hasCover) {
        this.hasCover = hasCover;
    }

    public String getCoverLocation() {
        // null until set
        return coverLocation;
    }

    /**
     * MediaItemAdapter writes the built HTTP address here for Samba and local image rows.
     */
    public void setCoverLocation(String coverLocation) {
        this.coverLocation = coverLocation;
    }

    public boolean isSamba() {
        return samba;
    }

    public void setSamba(boolean samba) {
        this.samba = samba;
    }

}
