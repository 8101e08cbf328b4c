/*
 * Holds app-wide constants as static fields of a class that cannot be instantiated: preference
 * keys, file-type codes, notification ids, intent actions, web view strings, and addresses of the
 * app's site and store listings. Most fields are final. isDebug, castieVer and the kp and castie_
 * id strings are plain static fields, so code can reassign them at runtime.
 */
package amo.castie.roku;

public final class Constants {

	/**
	 * Every Log.i call in CastieUpnpRouterService is gated by this flag.
	 */
	public static boolean isDebug = true;
	public static final String PREFS_NAME = "Castie";
	public static final String PREF_KEY_CORE_UUID = "castie.uuid";
	public static final byte[] CLIENT_IDENTIFIER = new byte[]{ 'F', 'W' };
    public static final int MAX_INDEXED_TORRENT_SUB_FILES = 4000;
    public static final int MAX_NUM_DOWNLOAD_CHECKED = 5;
    public static final int DATAGRAM_SOCKET_TIMEOUT = 60000;
    /**
     * 0xff00 is 65280 in decimal.
     */
    public static final int GENERIC_LISTENING_PORT = 0xff00;
    public static final int MAX_PEER_HTTP_DOWNLOAD_RETRIES = 3;
    public static final String MIME_TYPE_ANDROID_PACKAGE_ARCHIVE = "application/vnd.android.package-archive";
    /**
     * The file type codes run from 0 to 6 with no gaps, one per category.
     */
    public static final byte FILE_TYPE_AUDIO = 0;
    public static final byte FILE_TYPE_PICTURES = 1;
    public static final byte FILE_TYPE_VIDEOS = 2;
    public static final byte FILE_TYPE_DOCUMENTS = 3;
    public static final byte FILE_TYPE_APPLICATIONS = 4;
    public static final byte FILE_TYPE_RINGTONES = 5;
    public static final byte FILE_TYPE_TORRENTS = 6;
    public static final String CHANNEL_ID = "castie_media_pb_channel";
    /**
     * 0x3E8 is 1000 and 0x3E9 is 1001. Android replaces a notification posted with an existing id,
     * so these two must stay distinct.
     */
    public static final int NOTIFICATION_MEDIA_PLAYING_ID = 0x3E8;
    public static final int NOTIFICATION_DOWNLOAD_TRANSFER_FINISHED = 0x3E9;

    public static final String GOOGVID = "src=\"https://redirector.googlevideo.com/videoplayback";
    /**
     * The CRLF line endings and the trailing blank line make any text appended after this message
     * start a new paragraph.
     */
    public static final String castie_app_share = "Your friend is sharing via Castie!\r\n" +
			"Get the app here: https://play.google.com/apps/amo.castie.roku" + "\r\n\r\n";

    /**
     * Zero time written as hours, minutes and seconds.
     */
    public static final String txtZero = "00:00:00";

    /**
     * Both actions equal the standard Android view action, so intents built from them cannot be
     * told apart by action.
     */
    public static final String ACTION_OPEN_TORRENT_URL = "android.intent.action.VIEW";
    public static final String ACTION_OPEN_VIDEO_URI = "android.intent.action.VIEW";

	public static final String wvUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0";
    public static final String wvHelpTxt = "no media found to play...";
    public static final String wvPlayTxt = "\u25BA   Tap here to play: %s   \u25BA";

    /**
     * Same address as castieMain.
     */
    public static final String wHome = "http://streamapp.example/app/main.html";


	public static String kp1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzJJf+poeU6Bti2";
	public static String kp2 = "/9ozN+aCSOKGvTqpl+1cQFK20/HHMIU+jfzJUMX9M5+oY/fTAmO1Q";
	public static String kp3 = "/1H/9CSZ5ip2giJtH36AJ2yLSMveLwvwsclhbGFGOoQvOUj93WsMHDh/uCT";
	public static String kp4 = "jJ5B/B0/aUDbjpoq8JSjFBXWvwz7Ii73FbB2Bv0BjO3sTSB5q7CWW37+J0P";
	public static String kp5 = "v9W1VQd0UDqdJ9uFmydeekRetYGKk45DbOHYKAeqMPVlsVCwfALdXzODq";
	public static String kp6 = "iCuh5L4LsehJbNlg4XJ4A0P+sXRht1Hd0eg9ycHRXUYReyQONrGF/K0/voI";
	public static String kp7 = "V7AJtkNeSt3fNQ2F5VngKXt0+W+kfMzZM3F+dKj86YhBxLdMTyiN2xHN9rV";
	public static String kp8 = "eaABDcuhIYF3ycujEMwHP0ZAsavxNs7FgskQvkwIDAQAB";
	
	public static final String c_playback = "castie_ppbp";
	public static final String c_download = "castie_pdlp";
	public static final String c_pandudp = "castie_pandudp";
	public static final String c_license = "castie_license";
	public static String castieVer = "roku-f-a";
	
	// Castie Network stuff
    public static final String castieWWW = "http://streamapp.example/app/";
    public static final String castieADB = "http://streamapp.example/app/adb/adblock.txt";
    public static final String castieADBK = "http://streamapp.example/app/adb/adb_kwd.txt";
    public static final String castieMain = "http://streamapp.example/app/main.html";
    public static final String castieFeatured = "http://streamapp.example/app/featured.html";
    public static final String castieIndex = "file:///android_asset/main.html";
    public static final String castieSupport = "http://streamapp.example/app/support.html";
	public static final String castieApp = "market://details?id=amo.castie.roku";
	public static final String castieUlt = "market://details?id=amo.castie.app";
	public static final String castieLic = "market://details?id=amo.castie.license";

	public static String castie_pubidt = "";
	public static String castie_adid1t = "";
	public static String castie_adidit = "";
	
	public static String castie_pubid = "ADMOB_APP_ID_PLACEHOLDER";
	public static String castie_adid1 = "ADMOB_AD_UNIT_ID_PLACEHOLDER_1"; 
	public static String castie_adidi = "ADMOB_AD_UNIT_ID_PLACEHOLDER_2";

    public static final String CastieSV = "Castie/0.9.8";

    private Constants() {
    }
}
