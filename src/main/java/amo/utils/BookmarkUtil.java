package amo.utils;

import amo.castie.roku.CastieBookmark;
import amo.castie.roku.CastieLoader;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class BookmarkUtil {

    /**
     * turn the bookmark item to a list o bookmark
     */

    public static List<CastieBookmark> getCastieBookmarks() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext);

        List<CastieBookmark> bookMarks = new ArrayList<CastieBookmark>();

        //get the data
        String bookMarkJson = prefs.getString("bookmarks", "");

        System.out.println(bookMarkJson);
        //convert it
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonArray tempArray;
        JsonElement se;


        try {
            se = parser.parse(bookMarkJson);
            tempArray = se.getAsJsonArray();

            //loop over all the json array elements
            for (int i = 0; i < tempArray.size(); i++) {
                //convert this json obj to a bookmark
                bookMarks.add(gson.fromJson(tempArray.get(i), CastieBookmark.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //return
        return bookMarks;
    }


    /**
     * save the list of bookmarks
     */

    public static boolean setCastieBookMarks(List<CastieBookmark> bookMarks) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext);

            //convert the list to a json array
            Gson gson = new Gson();

            String bookMarkJson = gson.toJson(bookMarks);

            SharedPreferences.Editor editor = prefs.edit();

            //pop it in the editor
            editor.putString("bookmarks", bookMarkJson);

            //commit
            editor.commit();

            //return
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * add item to the bookmark list if its url is not there yet
     */

    public static boolean addBookMark(CastieBookmark bookMark) {
        try {
            //get the list
            List<CastieBookmark> bookMarks = getCastieBookmarks();

            //keep track if this item already exist
            boolean exist = false;

            // Either URL may be null; a new bookmark without a URL never matches.
            for (CastieBookmark bm : bookMarks) {
                //check
                if (bookMark.getUrl() != null && bookMark.getUrl().equals(bm.getUrl())) {
                    exist = true;
                    break;
                }
            }

            //if it dont exist
            if (!exist) {
                //add it
                bookMarks.add(bookMark);

                //save and return
                return setCastieBookMarks(bookMarks);
            }

            //return
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
