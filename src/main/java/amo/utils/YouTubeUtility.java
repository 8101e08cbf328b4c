/*
 * Builds YouTube video listings and looks up stream addresses over plain HTTP GET, and keeps a
 * list of viewed video ids. queryLivePlaylistVideos fetches one 50-item page of a JSON feed,
 * either the popular feed or a keyword search. It cuts fields out of the raw JSON text by
 * substring search and writes the result as a key=value playlist file named LiveInternetStreams.
 * That file carries paging links back to the same name with p and s parameters.
 * queryLatestPlaylistVideo and calculateYouTubeUrl turn a playlist into a video id and a video id
 * into a stream URL, the latter stepping down through getSupportedFallbackId. hasVideoBeenViewed
 * and markVideoAsViewed share one semicolon-separated string in the default SharedPreferences.
 */
package amo.utils;

import amo.castie.roku.CastieLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member except replaceString is static and no instance fields exist, so the class is used
 * only through its static helpers.
 */
public class YouTubeUtility {
	
	public static final long YT_ID2 = -1265841991L;
	
	/*
	 * Queries popular videos, or searches when a keyword is given
	 * 
	 * Writes the listing to the LiveInternetStreams file and returns null
	 */
	public static String queryLivePlaylistVideos(int page, String keyword) 
	throws IOException, ClientProtocolException, FactoryConfigurationError
	{
		// keyword must be non-null; an empty string selects the popular feed and any other value
		// selects search, and the keyword goes into the URL and the paging links exactly as given.
		boolean isSearch = !keyword.equals( "" );
		
		System.out.println( "Page: " + page + " " + isSearch + " " + keyword );
		
		// Page 2 gives startIndex 100 and the parameter "&start-index=100"; page 0 drops the
		// parameter entirely below.
		int startIndex = ( page * 50 );
		
		// Retrieve a list of links to streams
		
		HttpClient client = new DefaultHttpClient();
		
		String url = "";
		
		String index = "&start-index=" + Integer.toString( startIndex );
		
		if( startIndex == 0 )
		{
			index = "";
			url = "http://gdata.youtube.com/feeds/api/standardfeeds/most_popular?inline=true&v=2" + index + "&alt=json&max-results=50&time=today";
		}
		else
		{
			url = "http://gdata.youtube.com/feeds/api/standardfeeds/most_popular?inline=true&v=2" + index + "&alt=json&max-results=50&time=today";
		}
		
		if( isSearch )
		{
			// The search URL replaces the popular-feed URL but keeps the same start index, and it
			// has no time filter.
			url = "http://gdata.youtube.com/feeds/api/videos?max-results=50" + index + "&alt=json" + "&q=" + keyword;
		}
			
		HttpGet getRequest = new HttpGet( url );
		
        String firefoxAgentString = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
        
        // The same fixed desktop-browser User-Agent is sent by all three request methods.
        getRequest.setHeader( "User-Agent", firefoxAgentString );
        
        // The request runs outside the try, so a network failure reaches the caller as an
        // IOException and no file is written.
        HttpResponse response = client.execute(getRequest);
        
        String fileName = "LiveInternetStreams";
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        try 
        {
            response.getEntity().writeTo( output );
            
            String xmlFromWeb = output.toString( HTTP.UTF_8);
            
            // Each record is a set of key=value lines ending in CRLF, and records are separated by
            // a blank line; description values are closed by the literal "/description".
            String xmlManual = "version=7" + "\r\n";
            
            xmlManual += "title=Castie Search (YouTube) HD" + "\r\n";
            xmlManual += "background=" + "\r\n";
            xmlManual += "description=Powered by Youtube." + "/description" + "\r\n\r\n";
            
			JSONObject reader = new JSONObject( xmlFromWeb );
			
			JSONObject feed = reader.getJSONObject( "feed" );
			
			// optString yields the JSON text of the nested object, for example {"$t":1234}, not
			// the bare number.
			String nextPage = feed.optString( "openSearch$totalResults", null );
			
			int totalResults = 0;
			
			// Strip the JSON wrapper around the result count
			String subString = nextPage.substring( 6 );
			
			// substring(6) drops the six characters {"$t": and the cut at "}" leaves "1234"; if
			// parsing fails, totalResults stays 0 and no paging links are added.
			int token = subString.indexOf( "}" );
			
			if( token >= 0 )
			{
				nextPage = subString.substring( 0, token );
				
				try
				{
					totalResults = Integer.parseInt( nextPage );
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			
			System.out.println( nextPage );
			
			try
			{
				// A JSONException here, such as a feed with no "entry" array, is only logged; the
				// header and paging lines are still written.
				JSONArray mediaArray = feed.getJSONArray( "entry" );
				
			    for( int i = 0; i < mediaArray.length(); ++i ) 
			    {
			    	Map<String,String> items = new HashMap<String, String>();
			    	
			    	JSONObject mediaGroup = mediaArray.getJSONObject( i ).getJSONObject( "media$group" );
			    	
			    	try 
			    	{
			    		// getString on an object element returns that object's JSON text, which is
			    		// why every field below is cut out by searching strings rather than by
			    		// JSON lookups.
			    		String mediaStream = mediaGroup.getJSONArray("media$content").getString(0);
			    		
			    		JSONArray imgGroup = mediaGroup.getJSONArray( "media$thumbnail" );
			    		
			    		String name = mediaGroup.optString( "media$title", null );
			    		
			    		String description = mediaGroup.optString( "media$description", "" );
			    		
			    		// The popular feed uses the second thumbnail and search uses the first; an
			    		// entry with too few thumbnails throws and is dropped by the catch at the
			    		// end of the loop body.
			    		String thumb = imgGroup.getString( 1 );
			    		
			    		if( isSearch )
			    		{
			    			thumb = imgGroup.getString( 0 );
			    		}
			    		
			    		// Clean description
			    		
			    		int cleanIndex = description.indexOf( "t\":\"" );
			    		
			    		// Example: {"$t":"Hello","type":"plain"} becomes "Hello\",\"type..." after
			    		// the marker, then "Hello" at the next quote, with \/ turned into /; when
			    		// there is no marker, the description is empty.
			    		if( cleanIndex >= 0 )
			    		{
			    			description = description.substring( cleanIndex + 4 );
			    			
			    			cleanIndex = description.indexOf( "\"" );
			    			
			    			if( cleanIndex >= 0 )
			    			{
			    				description = description.substring( 0, cleanIndex ).replace( "\\/", "/" );
			    			}
			    			else
			    			{
			    				description = "";
			    			}
			    		}
			    		else
			    		{
			    			description = "";
			    		}
			    		
			    		// Clean name
			    		
			    		cleanIndex = name.indexOf( "t\":\"" );
			    		
			    		// Unlike the description, a title without the marker keeps its raw
			    		// optString text; a missing title is null, indexOf then throws, and the
			    		// entry is skipped.
			    		if( cleanIndex >= 0 )
			    		{
			    			String temp = name.substring( cleanIndex + 4 );
			    			
			    			cleanIndex = temp.indexOf( "\"" );
			    			
			    			if( cleanIndex >= 0 )
			    			{
			    				name = temp.substring( 0, cleanIndex );
			    			}
			    		}
			    		
			    		// Clean thumb
			    		
			    		cleanIndex = thumb.indexOf( "url\":\"" );
			    		
			    		// The thumbnail address is the text after url":" up to the next quote.
			    		if( cleanIndex >= 0 )
			    		{
			    			String temp = thumb.substring( cleanIndex + 6 );
			    			
			    			cleanIndex = temp.indexOf( "\"" );
			    			
			    			if( cleanIndex >= 0 )
			    			{
			    				thumb = temp.substring( 0, cleanIndex ).replace( "\\/", "/" );
			    			}
			    		}
			    		
			    		// The duration has to be read before the URL step below overwrites
			    		// mediaStream; "duration":245, yields "245", and it stays empty if the
			    		// marker or a following comma is absent.
			    		cleanIndex = mediaStream.indexOf( "duration\":" );
			    		
			    		String duration = ""; 
			    		
			    		if( cleanIndex >= 0 )
			    		{
			    			cleanIndex += 10;
			    			
			    			String temp = mediaStream.substring( cleanIndex );
			    			
			    			int end = temp.indexOf( "," );
			    			
			    			if( end >= 0 )
			    			{
			    				duration = temp.substring( 0, end );
			    			}
			    		}

			    		// Clean stream URL
			    		
			    		cleanIndex = mediaStream.indexOf( "url\":\"" );
			    		
			    		// The stream URL comes from the first media$content object; if the marker
			    		// is absent, mediaStream keeps the whole object text.
			    		if( cleanIndex >= 0 )
			    		{
			    			String temp = mediaStream.substring( cleanIndex + 6 );
			    			
			    			cleanIndex = temp.indexOf( "\"" );
			    			
			    			if( cleanIndex >= 0 )
			    			{
			    				mediaStream = temp.substring( 0, cleanIndex ).replace( "\\/", "/" );
			    			}
			    		}
			    		
			    		String embedId = "";
			    		
			    		// For ".../v/abc?x=1" this yields "abc"; embedId stays empty when either
			    		// "/v/" or "?" is missing.
			    		int slashIndex = mediaStream.indexOf( "/v/" );
			    		
			    		if( slashIndex >= 0 )
			    		{
			    			slashIndex += 3;
			    			
			    			String temp = mediaStream.substring( slashIndex );
			    			
			    			int end = temp.indexOf( "?" );
			    			
			    			if( end >= 0 )
			    			{
			    				embedId = temp.substring( 0, end );
			    			}
			    		}
			    		
			    		// Build stream
			    		
			    		xmlManual += "type=video" + "\r\n";
			    		
			    		xmlManual += "name=" + name + "\r\n";
			    		xmlManual += "URL=" + mediaStream + "\r\n";
			    		xmlManual += "thumb=" + thumb + "\r\n";
			    		xmlManual += "duration=" + duration + "\r\n";
			    		// The two-character sequences backslash-n and backslash-r left in the raw
			    		// JSON text become spaces, so each description stays on one line of the
			    		// file.
			    		xmlManual += "description=" + replaceAllString( replaceAllString( description, "\\n", " " ), "\\r", " " ) + "/description" + "\r\n\r\n";
					}
					catch (Exception ex) 
					{
						// Skip entries that cannot be parsed
					}
			    }
			}
			catch( JSONException ex )
			{
				Log.e( "log_tag", "Error parsing data " + ex.toString() );
			}
		    
		    boolean pagesAdded = false;
		    
		    // Middle pages get Previous and Next links. With page 1 and 500 results, startIndex 50
		    // < 450, so the links are p=0 and "Page 3 of 11" with p=2. Page 9 gives 450 < 450, so
		    // the last page gets no links.
		    if( page > 0 && startIndex <  totalResults - 50 )
		    {
		    	xmlManual += "type=playlist" 		+ "\r\n";
		    	xmlManual += "name=Previous" 		+ "\r\n";
		    	
		    	if( isSearch )
		    		xmlManual += "URL=LiveInternetStreams?p=" + Integer.toString( page - 1 ) + "&s=" + keyword + "\r\n";
		    	else
		    		xmlManual += "URL=LiveInternetStreams?p=" + Integer.toString( page - 1 ) + "\r\n";
		    	
		    	xmlManual += "description=/description" 		+ "\r\n\r\n";
		    	xmlManual += "type=playlist" 		+ "\r\n";
		    	// The total is totalResults / 50 + 1 in integer division, so 500 results shows 11.
		    	xmlManual += "name=Page " + Integer.toString( page + 2 ) + " of " + Integer.toString( totalResults / 50 + 1 ) + "\r\n";
		    	
		    	if( isSearch )
		    		xmlManual += "URL=LiveInternetStreams?p=" + Integer.toString( page + 1 ) + "&s=" + keyword + "\r\n";
		    	else
		    		xmlManual += "URL=LiveInternetStreams?p=" + Integer.toString( page + 1 ) + "\r\n";
		    	
		    	xmlManual += "description=/description" + "\r\n\r\n";
		    	
		    	pagesAdded = true;
		    }
		    else if( page == 0 && totalResults > 50 )
		    {
		    	xmlManual += "type=playlist" + "\r\n";
		    	xmlManual += "name=Page 2 of " + Integer.toString( totalResults / 50 + 1 )  + "\r\n";
		    	
		    	if( isSearch )
		    		xmlManual += "URL=LiveInternetStreams?p=" + Integer.toString( page + 1 ) + "&s=" + keyword + "\r\n";
		    	else
		    		xmlManual += "URL=LiveInternetStreams?p=" + Integer.toString( page + 1 ) + "\r\n";
		    	
		    	xmlManual += "description=/description" + "\r\n\r\n";
		    	
		    	pagesAdded = true;
		    }
		    
		    if( pagesAdded )
		    {
		    	System.out.println( "Pages added" );
		    }
		    
		    // CastieLoader.mAppContext must already be set; MODE_PRIVATE replaces the file's
		    // contents, so each call overwrites the previous listing.
		    FileOutputStream outputStream = CastieLoader.mAppContext.openFileOutput(fileName, Context.MODE_PRIVATE );
			
			OutputStreamWriter writer = null;
			
			writer = new OutputStreamWriter( outputStream );
			outputStream = null;
			
			writer.write( xmlManual );
			writer.flush();
			writer.close();
        } 
        catch (IllegalStateException e1) 
		{
			Log.i(YouTubeUtility.class.getSimpleName(),
					"Error retrieving content from YouTube", e1);
		} 
        catch (IOException e2)
		{
			Log.i(YouTubeUtility.class.getSimpleName(),
					"Error retrieving content from YouTube", e2);
		} 
        catch ( JSONException e3) 
        {
			e3.printStackTrace();
		}

		// The listing exists only in the file; the return value is always null.
		return null;
	}
	
	public static String querySearchVideos( int page, String keyword )
	{
		return "";
	}
	
	/**
	 *	Replaces backslashes with forward slashes; the result is not kept
	 **/
	
	public void replaceString( String stringToEdit )
	{
		replaceAllString( stringToEdit, "\\", "/" );
	}
	
	public static String replaceAllString( String stringToEdit, String replacedString, String replacementString )
	{
		// A null input gives null back, and a null replacement is treated as the empty string.
		if ( stringToEdit == null )
			return null;
		
		StringBuffer buffer = new StringBuffer( stringToEdit );

		if ( replacementString == null )
			replacementString = "";

		int start = stringToEdit.length();

		// Replace from the end so earlier indices stay valid
		while( start >= 0 )
		{
			// Tracing "a/b/c" with "/" replaced by "-": the search from 5 finds 3, then from 2
			// finds 1, then from 0 finds nothing, giving "a-b-c".
			start = stringToEdit.lastIndexOf( replacedString, start );
			
			if( start >= 0 )
				buffer.replace( start, start + replacedString.length(), replacementString );

			// Stepping back by the pattern length means overlapping matches are taken from the
			// right; "aaa" with "aa" matches only at index 1.
			start -= replacedString.length();
		} 
		
		return buffer.toString();
	}
	
	public static String queryLatestPlaylistVideo( PlaylistId playlistId ) 
	throws IOException, ClientProtocolException, FactoryConfigurationError
	{
	    HttpClient client = new DefaultHttpClient();
	    // One request returns at most 150 playlist entries as JSON.
	    HttpGet getRequest = new HttpGet( "http://gdata.youtube.com/feeds/api/playlists/" + playlistId.getId() + "?v=2&max-results=150&alt=json");

	    String firefoxAgentString = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
	    
	    getRequest.setHeader("User-Agent", firefoxAgentString);
	    
	    HttpResponse response = client.execute( getRequest );
	    
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    
	    try {
	        response.getEntity().writeTo( byteArrayOutputStream );
	        
	        String xmlFromWeb = byteArrayOutputStream.toString( HTTP.UTF_8 );
	        
	        JSONObject reader = new JSONObject(xmlFromWeb);
	        
	        JSONObject feed = reader.getJSONObject( "feed" );
	        
	        JSONArray mediaArray = feed.getJSONArray( "entry" );
	        
	        // The last element of the returned entry array is used; an empty array makes the index
	        // -1, which throws a JSONException that is logged and leads to null.
	        JSONObject mediaObject = mediaArray.getJSONObject( mediaArray.length() - 1 );
	        
	        JSONArray link = mediaObject.getJSONArray( "link" );
            
            for( int i = 0; i < link.length(); ++i ) {
            	JSONObject href = link.getJSONObject( i );
            	
            	String rel = href.optString( "rel", null );
            	
            	// The first link whose rel is "alternate" decides the result: its href's v query
            	// parameter is returned, and with no such link the method falls through to null.
            	if( rel != null && rel.equals( "alternate" ) ) {
    		        Uri mediaHref = Uri.parse( href.optString( "href", null ) );
    		        
    		        return mediaHref.getQueryParameter( "v" );
            	}
            }

	    } catch (IllegalStateException e1) {
	        Log.i(YouTubeUtility.class.getSimpleName(),
	                "Error retrieving content from YouTube", e1);
	    } catch (IOException e2) {
	        Log.i(YouTubeUtility.class.getSimpleName(),
	                "Error retrieving content from YouTube", e2);
	    } catch ( JSONException e3) {
	        Log.i(YouTubeUtility.class.getSimpleName(),
	                "Error retrieving content from YouTube", e3);
		}

	    return null;
	}

	public static String calculateYouTubeUrl(String formatId, boolean secondTry,
	        String  videoId) throws IOException, ClientProtocolException, UnsupportedEncodingException 
	{
        HttpClient client = new DefaultHttpClient();
        // The response body is form-encoded key=value pairs joined by &.
        HttpGet getRequest = new HttpGet("http://www.youtube.com/get_video_info?&video_id=" + videoId);
        String firefoxAgentString = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
        getRequest.setHeader("User-Agent", firefoxAgentString);
        HttpResponse response = client.execute(getRequest);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        response.getEntity().writeTo(byteArrayOutputStream);

        String responseString = byteArrayOutputStream.toString(HTTP.UTF_8);
        // A failed status returns a human-readable message instead of a URL, so callers get a
        // non-null string in both cases.
        if (responseString.contains("status=fail&")) {
        	return "This video is not available on this device.";
        }

        String[] args = responseString.split("&");
        Map<String, String> videoInfoParts = new HashMap<>();
        for (int idx = 0; idx < args.length; ++idx) {
            // Only the text between the first and second '=' is kept, pieces without '=' are
            // dropped, and values are decoded once with the single-argument URLDecoder.
            String [] bits = args[idx].split("=");

            if (bits != null && bits.length >= 2) {
                videoInfoParts.put(bits[0], URLDecoder.decode(bits[1]));
            }
        }

        String formatList = videoInfoParts.get( "fmt_list" );
        
        List<Format> formats = new ArrayList<Format>();
        
        if (formatList != null) {
            // fmt_list is decoded a second time here before being split on commas.
            String[] formatStrings = URLDecoder.decode(formatList).split(",");
            for (String formatString : formatStrings) {
                Format format = new Format(formatString);
                formats.add(format);
            }
        }

        String streamMap = videoInfoParts.get("url_encoded_fmt_stream_map");
        
        if (streamMap != null) {
            // The stream map is split on commas with no further decoding here, and each piece is
            // passed to VideoStream.
            String[] streamMapStrings = streamMap.split(",");
            
            List<VideoStream> videoStreams = new ArrayList<VideoStream>();
            
            for ( String streamMapString : streamMapStrings ) {
                VideoStream videoStream = new VideoStream( streamMapString );
                
                videoStreams.add(videoStream);
            }

            // formatId must be a decimal integer, or a NumberFormatException propagates.
            Format format = new Format(Integer.parseInt(formatId));
            
            // contains and indexOf depend on Format.equals. Example: a request for 37 with only 22
            // and 18 listed and secondTry true steps to 22 and stops; with secondTry false, no
            // fallback is tried.
            while (!formats.contains(format) && secondTry) {
                int newFormatId = format.getId();
                int oldFormatId = newFormatId;

                newFormatId = getSupportedFallbackId(newFormatId);
                
                // If we were unable to fallback to a format in the formats list
                if (newFormatId == oldFormatId) {
                    break;
                }

                format = new Format(newFormatId);
            }

            // The position found in formats indexes videoStreams, so the two lists are paired
            // purely by order.
            int streamIndex = formats.indexOf( format );
            
            if (streamIndex >= 0) {
                System.out.println("Format: " + formats.get(streamIndex).getId());
                
                return videoStreams.get(streamIndex).getUrl();
            }
        }
        // The result is null when there is no stream map or when neither the requested format nor
        // any fallback is listed.
        return null;
    }
	
	public static boolean hasVideoBeenViewed( Context context, String videoId )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		
		// The history looks like "id1;id2;", and the match is exact and case-sensitive.
		String history = prefs.getString( "amo.youtube.lastViewedVideoIds", null );
		
		if( history == null )
			return false;
		
		String[] ids = history.split( ";" );
		
		if( ids == null || ids.length == 0 )
			return false;
		
		for( int i=0; i<ids.length; i++ )
		{
			if( ids[i] != null && ids[i].equals( videoId ) )
				return true;
		}
		
		return false;
	}
	
	public static void markVideoAsViewed( Context context, String videoId )
	{
		// Add this id to the history
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

		// A null id returns without touching the stored history.
		if( videoId == null )
			return;
		
		String history = prefs.getString( "amo.youtube.lastViewedVideoIds", null );
		
		if( history == null )
			history = "";
		
		String[] ids = history.split( ";" );
		
		if( ids == null )
			ids = new String[0];
		
		// The HashMap removes duplicates, so the rebuilt string follows HashMap iteration order
		// rather than viewing order; blank pieces are dropped.
		Map<String, String> idHash = new HashMap<String, String>();
		
		for( int i=0; i<ids.length; i++ )
		{
			idHash.put( ids[i], ids[i] );
		}
		
		Set<String> vids = idHash.keySet();
		
		history = "";
		
		for( String vid : vids )
		{
			if( !vid.trim().equals( "" ) )
			{
				history += vid + ";";
			}
		}
		
		// The new id is appended even if it is already present; such a duplicate collapses on the
		// next call.
		history += videoId + ";";
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString( "amo.youtube.lastViewedVideoIds", history );
		// commit writes synchronously and its boolean result is not checked.
		editor.commit();
	}
	
	public static int getSupportedFallbackId(int formatId) {
        int fallbackId = formatId;
        // Each id maps to its left neighbour: 37 to 22, 22 to 18, 18 to 38 and 38 to 36, while 36
        // and any unlisted id map to themselves.
        int[] supportedFormatIds = new int[] { 36, 38, 18, 22, 37 };
        // Each id occurs once in the array, so at most one assignment happens; an unchanged result
        // is what ends the fallback loop in calculateYouTubeUrl.
        for (int idx = supportedFormatIds.length - 1; idx >= 0; --idx) {
            if (formatId == supportedFormatIds[idx]) {
                if (idx > 0) {
                    fallbackId = supportedFormatIds[idx - 1];
                }
            }
        }
        return fallbackId;
    }

}
