package amo.utils;

/** A media item found in the WebView; the app keeps only lists of it. */
public class VideoWV {
}
