/*
 * Shows a grid of playlist entries for one source and hands user actions to the host activity,
 * which must implement OnChangedListener (onAttach enforces this). onActivityCreated wires the
 * search box and grid, then calls work, which reads a local file through a delayed Handler post or
 * fetches the URL through AQuery. Both paths end in ParsePlaylistData: text starting with "<?xml"
 * goes to parseRSS, anything else to the line-based parseHtml. Each parser prepends two fixed
 * navigation entries, and the result backs an ArrayAdapter that binds titles, labels and
 * thumbnails. A list holding no more than those two entries, or an HTTP 404, triggers a single
 * retry against a mirror file named by the MD5 of the current URL.
 */
package amo.castie.roku;

import amo.utils.PlaylistItem;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own grid click listener, so taps arrive in onItemClick; long presses go
 * through the context menu registered on the same grid.
 */
public class PlaylistResultFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Entries behind the adapter. It is null until the first parse succeeds, and each parser
	 * clears the previous list before building a new one.
	 */
	private List<PlaylistItem> items;
	private GridView listView;
	protected AQuery aq;

	/**
	 * Source URL being shown. A retry overwrites it with the mirror address, which is how the
	 * retry branch later tells that a retry has already happened.
	 */
	private String playlistUrl;
	private ArrayAdapter<PlaylistItem> adapter;
	/**
	 * The placeholder bitmaps are loaded at the end of onActivityCreated and stay null if that
	 * load runs out of memory.
	 */
	Bitmap placeholderResult = null;
	Bitmap placeholderFeatured = null;
	Bitmap placeholderHome = null;
	/**
	 * Set to the url argument of ParsePlaylistData before parsing. Both parsers stamp it into
	 * every item, and parseHtml also tests it for a source-specific rewrite.
	 */
	private String sourceType;
	/**
	 * Base for retry URLs: the uppercase MD5 hex of the failing URL plus ".txt" is appended to it.
	 */
	private String mirrorUrl = "http://media.example/h5/mirror/";
	/**
	 * Matched with contains() against a URL's host and its next-to-last path segment; a match
	 * blanks the title, so that entry is never emitted.
	 */
	private String excludedPaths = "";
	private AutoCompleteTextView
    searchBox;
	
	
	/**
	 * The URL travels in the arguments Bundle so it survives fragment recreation;
	 * onActivityCreated reads it back and substitutes "new" when it is absent.
	 */
	public static PlaylistResultFragment newInstance(String url) {
		PlaylistResultFragment fragment = new PlaylistResultFragment();
		Bundle args = new Bundle();
		args.putString("playlistUrl", url);
		fragment.setArguments(args);


		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_reshd, container, false);
	}
	
	/**
	 * Each child fades in while sliding down from one own-height above its place, both over 250
	 * ms; the ctx parameter is not used.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel, Context ctx) {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(250);
		set.addAnimation(animation);
		// A delay of 0.25 staggers the children by a quarter of the 250 ms duration, so each child
		// starts about 62.5 ms after the previous one.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		panel.setLayoutAnimation(controller);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		// The search box and clear button are looked up in the activity's layout, not in the
		// fragment's own view.
		searchBox = (AutoCompleteTextView) getActivity().findViewById(R.id.customsearch);
		searchBox.setHint(R.string.search_hint);
		searchBox.requestFocus();
		

		// Any editor action (the keyboard's search or enter key) forwards the current text to the
		// host, then hides the soft keyboard.
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
				System.out.println("Search!!!!");
				listener.onSearchSelected(searchBox.getText().toString());
				
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				// Returning true consumes the action, so the box does not also run its default
				// handling.
				return true;
			}
		});
		ImageView clearBtn = (ImageView) getActivity().findViewById(R.id.clearbtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchBox.setText("");
				searchBox.requestFocus();
			}
		});
		
		// The AQuery is rooted at the fragment view, so later aq.id(...) lookups find views inside
		// this fragment.
		aq = new AQuery(getView());

		playlistUrl = getArguments().getString("playlistUrl");
		if (playlistUrl == null) {
			playlistUrl = "new";
		}		
		
		
		
		try {
			// Load results arrive asynchronously (through the ajax callback or a posted Runnable),
			// so the grid set up below already exists when ParsePlaylistData runs.
			work(playlistUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		listView = (GridView) getView().findViewById(R.id.list);
		PlaylistResultFragment.setLayoutAnim_slidedownfromtop(listView,getActivity());	
		listView.setOnItemClickListener(this);
		// Registering the grid makes long presses call onCreateContextMenu with an
		// AdapterContextMenuInfo that carries the pressed position.
		registerForContextMenu(listView);
		listView.setSelection(0);	
		
        try{
        	// These are read from AQuery's memory cache. getView uses them for the two fixed
        	// navigation entries and for rows whose image load is deferred.
        	placeholderResult = aq.getCachedImage(R.drawable.placeholder_result);
        	placeholderFeatured = aq.getCachedImage(R.drawable.placeholder_featured); 
        	placeholderHome = aq.getCachedImage(R.drawable.placeholder_homehd);
	    } catch (OutOfMemoryError e) {
	    	// Only an OutOfMemoryError is caught here, so any placeholder not yet assigned stays
	    	// null.
	    	System.gc();
	    } 	
	}
	
	@Override
	  public void onCreateContextMenu(ContextMenu menu, View v,
	      ContextMenu.ContextMenuInfo menuInfo) {
		  super.onCreateContextMenu(menu, v, menuInfo);
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		  // Only "video" entries get a menu. All three entries share the grid's id, so
		  // onContextItemSelected tells them apart by their title text alone.
		  if (items.get(info.position).getItemType().equals("video")) {
			  menu.setHeaderTitle(getResources().getString(R.string.media_options_fileoptions));
			  menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_fileplay));
			  menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_fileshare));
			  menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_moreinfo));
		  }
	

	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  // Dispatch compares titles with fixed English literals; any title matching neither of the
	  // first two goes to sharing.
	  if (item.getTitle().equals("Open file here")) {
		  listener.OpenLocalYouTubeURI(items.get(info.position).getItemUrl(), items.get(info.position).getTitle());
	  } else if (item.getTitle().equals("More Info")) {
		  listener.showMoreInfo(items.get(info.position).getTitle(), items.get(info.position).getDescription(), items.get(info.position).getImageUrl(), items.get(info.position).getItemUrl());
	  } else {
		  listener.onShareYT(items.get(info.position).getItemUrl());
	  }
	  return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		System.out.println("Type: "+items.get(position).getItemType());
		
		String url = items.get(position).getItemUrl();
		
		// "playlist" and "rss:" entries open as nested playlists. "search" entries are ignored,
		// and every other type opens as playable media with its title, description and image.
		if (items.get(position).getItemType().equals("playlist") ||
			items.get(position).getItemType().equals("rss:")) {			
			try {
				listener.OnPLRYouTubeURI(url);		  
			} catch (Exception e) {
			 e.printStackTrace();
		  }
		} else if (items.get(position).getItemType().equals("search")) {
			// search entries do nothing on click
		} else {
			listener.OpenPLRYouTubeURI(url, items.get(position).getTitle(),items.get(position).getDescription(),items.get(position).getImageUrl());			
		}		
	}
	

	/**
	 * "Favorites" and any URL starting with "LiveInternetStreams" are read from local files;
	 * everything else is fetched over HTTP. Each path ends in ParsePlaylistData.
	 */
	public void work(String url) throws Exception {
		if (url.equals("Favorites")) {
			final Handler handler = new Handler();
			// Posting with a 100 ms delay moves the file read and parse out of the current
			// lifecycle callback onto a later main-thread turn.
			handler.postDelayed(new Runnable() {
				public void run() {
					ParsePlaylistData("Favorites",readFavorites(),null); 		        
	
				}  
			}, 100); 
		} else if (url.startsWith("LiveInternetStreams")) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					ParsePlaylistData("LiveInternetStreams",readLiveInternetStreams(),null); 		        
	
				}  
			}, 100); 
		} else {			
			// AQuery caches the response for 60*60*1000 = 3,600,000 ms (one hour) and calls back
			// by reflection on the method named "ParsePlaylistData" with (url, String,
			// AjaxStatus), so renaming that method breaks loading.
			aq.ajax(url, String.class, 60*60*1000,this, "ParsePlaylistData");
		}
	}
	
	
	/**
	 * Reads the app-private "Favorites" file. Line endings are normalized to CRLF and two extra
	 * blank lines are appended. Any IOException, including a missing file, yields "", never null.
	 */
	private String readFavorites() {

	     FileInputStream fis;
	     String data = "";
		try {
			fis = getActivity().openFileInput("Favorites");
		     InputStreamReader isr = new InputStreamReader(fis);
		     BufferedReader bufferedReader = new BufferedReader(isr);
	     StringBuilder sb = new StringBuilder();
	     String line;
	     while ((line = bufferedReader.readLine()) != null) {
	       // readLine strips the line terminator, so every line is re-terminated with CRLF here.
	       sb.append(line + "\r\n");
	     }
	     data = sb.toString() ;
	     data += "\r\n\r\n";
		} catch (IOException e) {
			// data is only assigned after the whole file has been read, so a failure midway still
			// returns "" rather than partial text.
			return data;
		}

		return data;
	}
	/**
	 * Same procedure as readFavorites, applied to the "LiveInternetStreams" file.
	 */
	private String readLiveInternetStreams() {

	     FileInputStream fis;
	     String data = "";
		try {
			fis = getActivity().openFileInput("LiveInternetStreams");
		     InputStreamReader isr = new InputStreamReader(fis);
		     BufferedReader bufferedReader = new BufferedReader(isr);
	     StringBuilder sb = new StringBuilder();
	     String line;
	     while ((line = bufferedReader.readLine()) != null) {
	       sb.append(line + "\r\n");
	     }
	     data = sb.toString() ;
	     data += "\r\n\r\n";
		} catch (IOException e) {
			return data;
		}

		return data;
	}
	/**
	 * Set in onAttach; every click, menu and search action is forwarded through it.
	 */
	OnChangedListener listener;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        // A host activity that does not implement the interface fails here, at attach time,
	        // instead of at the first click.
	        listener = (OnChangedListener)activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnPathChangedListener");
	    }
	}


	public interface OnChangedListener {
		public void onShareYT(String url);
		public void setMetaData (String title, String description, String image);
		public void onSearchSelected (String string);
		public void OpenLocalYouTubeURI (String url, String extra);
		public void OnPLRYouTubeURI (String url);
		public void showMoreInfo (String Title, String Description, String Thumb, String URL);
		public void OpenPLRYouTubeURI(String url, String extra, String desc, String thumb);
	}
	
	
	
	/**
	 * Serves as the AQuery callback and as the local-file path, where status is null. Local reads
	 * return "" rather than null, so the null-html branch is reached only from a network fetch.
	 */
	public void ParsePlaylistData(String url, String html, AjaxStatus status) {

		if (html != null) {
			// The "# cached" test has an empty body, so it has no effect.
			if (html.contains("# cached")) {
			}
			
			try {
				sourceType = url;
				// Only a body that begins exactly with "<?xml" is treated as RSS; leading
				// whitespace sends it to parseHtml.
				if (html.startsWith("<?xml"))
				{
					items = parseRSS(html);
				} else {
					items = parseHtml(html);
				}
		    } catch (Exception e) {
				e.printStackTrace();
		    }
			
			// A parse exception on the first load leaves items null, so the screen keeps its
			// progress spinner and no adapter is installed.
			if (items == null) return;
				try {				
				// Rows are built from the res_itemhd layout, and a recycled convertView is reused
				// when present.
				adapter = new ArrayAdapter<PlaylistItem>(getActivity(), R.layout.res_itemhd, items) {
					public View getView(int position, View convertView, ViewGroup parent) {
						// if needed inflate the view
						View v = convertView;
						if (v == null && parent != null)
							try {
							v = getActivity().getLayoutInflater().inflate(R.layout.res_itemhd, parent, false);
						} catch(Exception e) {
							return null;
						}
							
						// get the item			
							
						PlaylistItem playlist = getItem(position);
				
						// Each row has its own AQuery: recycling the fragment's aq would move its
						// root into the row, and a later result would not find the list.
						AQuery aqh = new AQuery(v);
		
		
						((TextView) v.findViewById(R.id.title)).setText(playlist.getTitle());
						((TextView) v.findViewById(R.id.subtitle)).setText(playlist.getDescription());

						TextView TVserver = (TextView) v.findViewById(R.id.server);
						TextView TVseason = (TextView) v.findViewById(R.id.season);
						
						URI uri = null;
						// The server and season labels are filled only for "video" and "playlist"
						// entries; all other types have both cleared.
						if (playlist.getItemType().equals("video") || playlist.getItemType().equals("playlist")) {
				        try {
							TVseason.setText("");
				        	try {
				        		uri = new URI(playlist.getItemUrl());
								if (playlist.getItemType().equals("video")) {
									TVserver.setText(uri.getHost().replaceAll("www.", ""));
								} else {
									TVserver.setText("");
								}
				        	} catch (Exception e) {
				        		
				        	}
							// A non-empty duration replaces the empty season text set just above.
							if (!playlist.getDuration().equals("")) {
								TVseason.setText(playlist.getDuration());
							}

						} catch (Exception e) {
							e.printStackTrace();
						}		
					
						} else {
							TVseason.setText("");
							TVserver.setText("");
							
						}			
			
						if (playlist.getImageUrl() != "") {						
							String url = playlist.getImageUrl();
							// Image URLs containing a particular substring are blanked, which
							// sends them down the normal load path with an empty URL.
							if (url.contains("joymii")) {
								url = "";
							}
							// The "featured" and "home" markers belong to the two fixed navigation
							// entries and map to bundled placeholders without a network load.
							if (url == "featured") {
								aqh.id(R.id.tb).image(placeholderFeatured, 0f);
								return v;
							}
							if (url == "home") {
								aqh.id(R.id.tb).image(placeholderHome, 0f);
								return v;
							}
							// During a fast scroll, shouldDelay reports that the image should
							// wait, so the row gets the placeholder and AQuery loads the real
							// image when scrolling settles.
							if (aqh.shouldDelay(v, parent, url, 0f)) {
								aqh.id(R.id.tb).image(placeholderResult, 0f);
							} else {
								// The image is loaded with memory and file caching at a target
								// width of 150 px, falling back to placeholder_result and showing
								// the pbar spinner while it loads.
								aqh.id(R.id.tb).progress(R.id.pbar).image(url, true, 
								true, 150, R.drawable.placeholder_result, null, -2, 0f);
				    		}
						} else {
							aqh.id(R.id.tb).image(placeholderResult, 0f);				
						}				    			
		
						return v;
					}
				};
			} catch (Exception e1) {
				return;
			}
			// Binds through the fragment-level AQuery, whose root is the fragment view, to reach
			// the grid.
			aq.id(R.id.list).adapter(adapter);
			// Remove progress spinner, show search results
			try {
				// getView() fails once the fragment's view is gone, and the method then stops
				// before touching any warning view.
				getView().findViewById(R.id.searchprogress).setVisibility(View.GONE);
			} catch (Exception e) {
				return;
			}
			// Check for warnings from search source
			 TextView failureView = (TextView) getView().findViewById(R.id.warning);	 
			// A result list holding only the two fixed navigation entries, from a source without
			// "crackle" in its URL, triggers one retry against the mirror, keyed by the MD5 of the
			// current URL. Because the mirror URL contains "media.example", a second empty result
			// goes to the else branch and is not retried again.
			if (items.size() <= 2 && !playlistUrl.contains("crackle")) {
				// Both parsers always add two fixed entries first, so a size of at most 2 means
				// the source produced no entries of its own.
				String md5 = generateMD5(playlistUrl);
				failureView.setText("Aw Snap!  There was an error, please click the back button.");
				
				failureView.setVisibility(View.VISIBLE);
				try {
					if (!playlistUrl.contains("media.example")) {
						// One specific hash is replaced by the file name "Today" on the mirror.
						if (md5.equals("BD14FBFA000115D6476809B4B63E0E60")) {md5 = "Today";}
						playlistUrl = mirrorUrl + md5 + ".txt";
						// A fresh AQuery rooted at the current view carries out the retry fetch.
						aq = new AQuery(getView());
						work(playlistUrl);
					} else {
						status.getCode();
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
				failureView.setVisibility(View.VISIBLE);
				failureView.setFocusable(true);
				failureView.requestFocus();
				// The warning gains focus and pops the back stack when clicked, so with a D-pad
				// one press leaves the failed list.
				failureView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getActivity().getFragmentManager().popBackStack(); 
					}
				}); 
			} else {
				failureView.setVisibility(View.GONE);
			}
		} else {
			// No response body: show a warning depending on the status code
			getView().findViewById(R.id.searchprogress).setVisibility(View.GONE);
			System.out.println("PRF: "+status.getCode());
			// Statuses with no body: 404 shows a warning and retries against the mirror once; -103
			// shows the warning; -101 and all other codes hide it.
			switch (status.getCode())
			{
				case 404:
					// Same mirror retry as the empty-list case, but the existing aq is reused for
					// the fetch.
					String md5 = generateMD5(playlistUrl);
					TextView failureView = (TextView) getView().findViewById(R.id.warning);
					failureView.setText("Aw Snap!  The server is not responding, please click the back button.");
					failureView.setVisibility(View.VISIBLE);
					try {
						if (!playlistUrl.contains("media.example")) {
							if (md5.equals("BD14FBFA000115D6476809B4B63E0E60")) {md5 = "Today";}
							playlistUrl = mirrorUrl + md5 + ".txt";
							work(playlistUrl);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
				case -101:
					getView().findViewById(R.id.warning).setVisibility(View.GONE);
				break;
				case -103:
					getView().findViewById(R.id.warning).setVisibility(View.VISIBLE);
					break;
				default:
					getView().findViewById(R.id.warning).setVisibility(View.GONE);
					
			}
		 
		}
		
	}
	/**
	 * Escapes the five XML special characters. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. Any exception, such as null input, yields "".
	 */
	public static String forXML(String aText){
	    final StringBuilder result = new StringBuilder();
	    try {
	    // For an empty string, current() already returns DONE, so the result is "".
	    final StringCharacterIterator iterator = new StringCharacterIterator(aText);
	    char character =  iterator.current();
	    while (character != CharacterIterator.DONE ){
	      if (character == '<') {
	        result.append("&lt;");
	      }
	      else if (character == '>') {
	        result.append("&gt;");
	      }
	      else if (character == '\"') {
	        result.append("&quot;");
	      }
	      else if (character == '\'') {
	        result.append("&#039;");
	      }
	      else if (character == '&') {
	         result.append("&amp;");
	      }
	      else {
	        //the char is not a special one
	        //add it to the result as is
	        result.append(character);
	      }
	      // next() returns DONE after the last character, which ends the loop.
	      character = iterator.next();
	    }} catch (Exception e) {
	    	return "";
	    }
	    return result.toString();
	  }

	/**
	 * Parses a line-based playlist of key=value lines. A "type=" line starts a new record and
	 * flushes the previous one, and the last record is flushed after the loop. OutOfMemoryError
	 * and other failures are rethrown wrapped in a plain Exception.
	 */
	protected List<PlaylistItem> parseHtml(String html) throws Exception {

		try {

			
			if (items != null)
				items.clear();
			
			List<PlaylistItem> result = new ArrayList<PlaylistItem>();
			// These two navigation entries always lead the result, which is why ParsePlaylistData
			// treats a size of 2 or less as empty.
			result.add(new PlaylistItem("Castie Home", "", "", "Home", "home", "playlist"));
			result.add(new PlaylistItem("Featured Playlists on Castie", "", "", "http://media.example/h5/featuredpl_castie.txt", "featured", "playlist"));
			
			// Every line-ending style (CRLF, CR, LF) becomes one marker, so the split below yields
			// the same lines for any of them.
			html = html.replaceAll("\\r\\n|\\r|\\n", "#newline#");
		
			// For sources whose URL contains a certain service name, "###" is rewritten into an
			// empty description plus its terminator.
			if (sourceType.contains("shoutcast")) {
				html = html.replaceAll("###","description=/description");
			}
		

			String[] lines = html.split("#newline#");
			
			
			String title = "";
			String description = "";
			String url = "";
			String thumb = "";
			String itemtype = "";
			String duration = "";
			Boolean descon = false;
			
	        for (String line : lines) {
	           // background and title lines are not used
	           if (line.startsWith("background=")) {
	           }
	           if (line.startsWith("title=")) { 
	           }
	           // A name holding any of the filter phrases (in any letter case) is not stored, so
	           // the record keeps an empty title and is dropped at the next flush.
	           if (line.startsWith("name=")) {
	        	   descon = false;
	        	   if (line.toLowerCase().contains("page handling") || line.toLowerCase().contains("adult") ||
	        		   line.toLowerCase().contains("xxx")) {
		           // filtered entries keep no title
	           } else {
	               // Example: "name=Clip [HD] " gives "Clip" after cleanTitle removes the
	               // bracketed tag and trims.
	               title = cleanTitle(line.substring(5));
	           }	           
	           } else if (line.startsWith("type=")) {
	        	    
		           // A record is emitted only when it has both a title and a type, and titles
		           // containing "sorted" are skipped entirely.
		           if ((title != "") && (itemtype != "")) {
		        	   if (title.toLowerCase().contains("sorted")) {
		        		   
		        	   } else {
		        		   // URLs on one host name are rewritten to another host before the item
		        		   // is stored.
		        		   if (url.contains("navi-x.org")) {
		        			   url = url.replace("navi-x.org", "navixtreme.com");
		        		   }
					       result.add(new PlaylistItem(title,
									  cleanTitle(description), sourceType, url, thumb, itemtype, duration));
		        	   }
				   }
				   descon = false;
				   // Every field is reset after the flush, so values never carry over into the
				   // next record.
				   itemtype = line.substring(5); 
				   url = "";
				   title = "";
				   description = "";
				   thumb = "";
				   duration = "";
	           } else if (line.startsWith("URL=")) {
	        	   descon = false;
	        	   
	        		String sub = line.substring(4).replaceAll("http://","");
	        		int slash = -1;
	        		int j = -1;
	        		boolean excluded = false;
	        		slash = sub.indexOf("/");
	        		j = sub.lastIndexOf("/");
	        		if (j >= 0) {
	        			sub = sub.substring(0,j);
	        			j = sub.lastIndexOf("/");
	        			if (j >= 0) {
	        				sub = sub.substring(j);
	        				
	        				if (excludedPaths.contains(sub.toLowerCase())) {
	        					excluded = true;
	        					title = "";
	        				}
	        				
	        			}
	        		}
	        		
	        		if ((slash >= 0) && !excluded) {
	        			sub = line.substring(4).replaceAll("http://","").substring(0,slash);
	        			
	        			if (excludedPaths.contains(sub.toLowerCase())) {
        					title = "";
	        			}
	        		}	        		
	        		url = line.substring(4);        	
				   if (url.startsWith("LiveInternetStreams")) {
					   // LiveInternetStreams entries are dropped on API levels below Honeycomb by
					   // blanking their title.
					   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						   title = "";
					   }
	           }
	           } else if (line.startsWith("description=")) {
	        	   // descon marks an open description, so following lines without a known key are
	        	   // appended to it until another key line closes it.
	        	   descon = true;
	               description = line.substring(12).replaceAll("/description","");
	           } else if (line.startsWith("thumb=")) {
	        	   descon = false;
	               // Thumbnails whose line contains a particular host are ignored, leaving thumb
	               // empty for that record.
	               if (!line.contains("boredfactory.com")) { 
	            	   thumb = line.substring(6).replaceAll("/description","");
	            	   } 
	           } else if (line.startsWith("duration=")) {
	        	   duration = line.substring(9).replaceAll("/description","");
	           } else if (line.endsWith("/description")) {
	        	   description = description + line.replaceAll("/description","");
	           } else if (line.startsWith("/description")) {
	        	   description = description + line.replaceAll("/description","");
	           } else if (descon) {
	               description = description + line.replaceAll("/description","");
	           }
	       }
	        // The trailing record also needs a title and a type, and it is skipped when its title
	        // contains "end of".
	        if ((title != "") && (itemtype != "") && (!title.toLowerCase().contains("end of"))) {
	        	if (url.contains("navi-x.org")) {
        			   url = url.replace("navi-x.org", "navixtreme.com");
        		   }
	        	result.add(new PlaylistItem(title, description, sourceType, url, thumb, itemtype, duration));
	        }

			return result;
		} catch (OutOfMemoryError e) {			
			throw new Exception(e);
	    } catch (Exception e) {

			throw new Exception(e);
	    }
	}

	public void upOneLevel() {

	}


	
	@Override
	public void onPause() {
		super.onPause();

		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		System.out.println("OLMemory");
		
		// Clears AQuery's shared bitmap memory cache, which also drops the cached placeholders.
		BitmapAjaxCallback.clearCache();
	}
	

	
	@Override
	public void onDestroy() {

		super.onDestroy();		
		
		// aq is created only in onActivityCreated, so it may still be null if the view was never
		// built.
		if(aq != null){
			aq.dismiss();
		}

	}
	
	/**
	 * Produces the 32-character uppercase hex MD5 of the URL-decoded text, used to name mirror
	 * files. It returns "" only if MD5 is unavailable.
	 */
	public String generateMD5(String text) {

		// Create MD5 Hash
		String decoded = "";
		try {
			// Decoding first makes "a%20b" and "a b" produce the same hash. "+" also decodes to a
			// space, and the platform's default charset is used here and in getBytes.
			decoded = URLDecoder.decode(text);
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(decoded.getBytes());
			byte[] digestBytes = digest.digest();
			// The signum of 1 keeps the value non-negative, so toString(16) has no minus sign.
			BigInteger bi = new BigInteger(1, digestBytes);
			String hex = bi.toString(16);
			// BigInteger drops leading zeros: a digest starting with byte 0x0A prints 31 digits,
			// and padding restores the leading "0".
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			hex = hex.toUpperCase();
			return hex;
		} catch (NoSuchAlgorithmException e) {
			 e.printStackTrace();
		}
		return "";
	}
	
    /**
     * Removes every bracketed segment non-greedily and then trims, so "Show [HD] [2]" becomes
     * "Show".
     */
    private static String cleanTitle (String title) {
	title = title.replaceAll("\\[.*?\\]","");
	title = title.trim();
	return title;
    }
	
	/**
	 * Scans RSS text by substring search rather than an XML parser. Every item is typed "video",
	 * and each needs a title and a URL to be emitted.
	 */
	protected List<PlaylistItem> parseRSS(String content) throws Exception {

		try {

			
			if (items != null)
				items.clear();
			
			List<PlaylistItem> result = new ArrayList<PlaylistItem>();
			result.add(new PlaylistItem("Castie Home", "", "", "Home", "home", "playlist"));
			result.add(new PlaylistItem("Featured Playlists on Castie", "", "", "http://media.example/h5/featuredpl_castie.txt", "featured", "playlist"));
			
				content = content.replace("\\r\\n|\\r|\\n", "");
		

			// The first chunk is the channel header before any <item>; it holds no "</item>", so
			// the loop skips it.
			String[] lines = content.split("<item>");
			
			int counter = 0;
			String title = "";
			String description = "";
			String url = "";
			String thumb = "";
			String itemtype = "video";
			
	        for (String line : lines) {
				// The check runs before the increment, so the header chunk plus at most 1000 item
				// chunks are processed before returning.
				if (counter > 1000) { 
					return result;
				}
				counter = counter+1;
				// Setting line to "" at the end of the body means each chunk is processed only
				// once.
				while (line.contains("</item>")) {
					int z = line.indexOf("</item>");
					int x = line.indexOf("</title>");
					int y = line.indexOf("<title>");
					if ((x >= 0) && (y >= 0)) {
						 // The offsets 7, 6, 13 and 19 used below are the lengths of "<title>",
						 // "<link>", "<description>" and "<media:description>".
						 title = cleanTitle(line.substring(y+7,x)); //title
					}
					y = line.indexOf("<media:thumbnail");
					if (y >= 0) { 
						// Skips "<media:thumbnail" plus one character, then looks for a single- or
						// double-quoted url= attribute and takes everything up to the closing
						// quote.
						String sub = line.substring(y+17);
						x = sub.indexOf("url='");
						
						if (x == -1) {
							x = sub.indexOf("url=\"");
						}
						if (x >= 0) {
							sub = sub.substring(x + 5);
							x = sub.indexOf("'");
						    if (x >= 0) {						        	 
						    	thumb = sub.substring(0, x);
						    } else {
						    	x = sub.indexOf("\"");
								if (x >= 0) {						        	 
									thumb = sub.substring(0, x);
								}								
						    }
						}
					}
					x = line.indexOf("</link>");
					y = line.indexOf("<link>");
					// The link goes through the same exclusion tests as the URL lines in
					// parseHtml; a match blanks the title, so the item is not emitted.
					if ((y >= 0) && (x >= 0)) { 
						url = line.substring(y+6,x).replace("\\r\\n|\\r|\\n", "").trim();
						int slash = -1;
		        		int j = -1;
		        		boolean excluded = false;
		        		slash = url.indexOf("/");
		        		j = url.lastIndexOf("/");
		        		if (j >= 0) {
		        			String sub = url.substring(0,j);
		        			j = sub.lastIndexOf("/");
		        			if (j >= 0) {
		        				sub = sub.substring(j);
		        				if (excludedPaths.contains(sub.toLowerCase())) {
		        					excluded = true;
		        					title = "";
		        				}
		        			}
		        		}
		        		if ((slash >= 0) && !excluded) {
		        			String sub = url.replaceAll("http://","").substring(0,slash);
		        			if (excludedPaths.contains(sub.toLowerCase())) {
		        				title = "";
		        				}
		        		}						
					}
					x = line.indexOf("</description>");
					y = line.indexOf("<description>");
					if ((x >= 0) && (y >= 0)) { 
						description = cleanTitle(line.substring(y+13,x));	//description
					}
					x = line.indexOf("</media:description>");
					y = line.indexOf("<media:description>");
					// The media description replaces the plain one only when the plain description
					// is wrapped in CDATA.
					if ((x >= 0) && (line.contains("<description><![CDATA")) && (y >= 0)) { 	//vimeo 
						description = cleanTitle(line.substring(y+19,x));	//description
					}

					if (!title.equals("") && !url.equals("")) {
					       result.add(new PlaylistItem(title,
									  description, sourceType, url, thumb, itemtype));
					}
					if (z >= 0) {
						line = "";
					}
				}
	        }
			return result;
		} catch (OutOfMemoryError e) {			
			throw new Exception(e);
	    } catch (Exception e) {

			throw new Exception(e);
	    }
	}

	
	


}
