/*
 * Decides whether a URL should be blocked, using two static concurrent sets shared by every
 * caller: host rules and URL keywords. init fills them on a background task, and reloadFromAssets
 * clears and refills them on the calling thread; both read copies in app-private storage first and
 * fall back to bundled assets. isAd matches keywords against the whole URL, then passes the host
 * from getHost to isBlockedHost. isBlockedHost walks the host's dot suffixes, combining allow
 * entries, exact entries and the pattern checks in matchesBlockedKeyword, checkDomain and
 * checkKWDot. isOddUrl is a separate shape heuristic on one host label.
 */
package amo.castie.roku;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AdBlocker {

    /**
     * Host rules in several forms, each read by a different check: exact hosts, "allow:<host>"
     * exceptions, "*.<tld>" entries for checkDomain, ".<label>." or "<label>." spans for
     * checkKWDot, and ".<labels>" or "<label>" spans for matchesBlockedKeyword.
     */
    private static final Set<String> blockRules = ConcurrentHashMap.newKeySet();
    /**
     * Substrings tested by isAd against the full URL, scheme and path included.
     */
    private static final Set<String> keywords = ConcurrentHashMap.newKeySet();

    /**
     * Loading runs off the main thread, so isAd may see empty or partly filled sets until it
     * finishes. The concurrent sets let isAd iterate while entries are still being added.
     */
    public static void init(final Context context){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try{
                    // Exceptions are only printed, so a failed load leaves whatever entries were
                    // added before the failure.
                    loadFilterLists(context);
                    if(Constants.isDebug){
                        Log.i("CastieADB", "AD Block Loaded Assets");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public static boolean isAd(String url) {
        String host = getHost(url);
        boolean blocked = false;
        // Hosts containing the support domain string bypass every check, keywords included.
        if (host != null && host.contains("app-support.example")) {
            return false;
        }
        Iterator<String> it = keywords.iterator();
        while (it.hasNext()) {
            String kv = it.next();
            if(url.contains(kv)){
                // The "ads" keyword is ignored when the URL also contains "uploads", "loads",
                // "video" or "ttvnw.net"; the loop then moves on to the next keyword instead of
                // breaking, so another keyword can still block the URL.
                if(kv.equals("ads")){
                    if(!url.contains("uploads") && !url.contains("loads") && !url.contains("video") && !url.contains("ttvnw.net")){
                        if(Constants.isDebug){
                            Log.i("CastieADB", "BlockingKWU: " + kv);
                        }
                        blocked = true;
                        break;
                    }
                }else{
                    if(Constants.isDebug){
                        Log.i("CastieADB", "BlockingKWU: "+kv);
                    }
                    blocked = true;
                    break;
                }
            }
        }
        if(blocked){
            return blocked;
        }
        // An empty host makes isBlockedHost return false at once.
        if (host == null) {
            host = "";
        }
        return isBlockedHost(host);
    }
    /**
     * Checks the whole host, then each shorter suffix by recursion: "a.b.site.test" leads to
     * "b.site.test", "site.test" and "test". An "allow:" entry for a suffix ends the walk with
     * false, but only after the longer suffixes were tested, so an allow on a parent cannot
     * override a block found on a child. A label with no dot, like "test", passes only through the
     * allow and pattern checks, never the exact lookup.
     */
    private static boolean isBlockedHost(String domain) {
        int indexOfSubDomain;
        if (TextUtils.isEmpty(domain)) return false;
        if (blockRules.contains("allow:" + domain)) return false;
        if(matchesBlockedKeyword(domain)){
            return true;
        }
        indexOfSubDomain = domain.indexOf(".");
        if (indexOfSubDomain >= 0) {
            // The length guard avoids recursing on an empty suffix when the host ends in a dot,
            // e.g. "site.".
            return blockRules.contains(domain) || (indexOfSubDomain + 1 < domain.length() &&
                    isBlockedHost(domain.substring(indexOfSubDomain + 1)));
        } else {
            return false;
        }
    }
    /**
     * Runs checkDomain and checkKWDot first, then looks up a middle span of the host, and finally
     * tests a fixed substring list.
     */
    private static boolean matchesBlockedKeyword(String domain) {
        if(checkDomain(domain)){
            return true;
        }
        if(checkKWDot(domain)){
            return true;
        }
        // For "a.tracker.test" the first dot is at 1 and the last at 9, so the span is ".tracker".
        // For "tracker.test" both dots coincide and the span is the first label, "tracker". A host
        // with no dot, or with only a leading dot, skips this lookup.
        int indexOfTopLevel = domain.lastIndexOf(".");
        int indexFromLeft = domain.indexOf(".");
        if (indexOfTopLevel > 0) {
            String tmp = "";
            if(indexOfTopLevel>indexFromLeft){
                tmp = domain.substring(indexFromLeft , indexOfTopLevel);
                int tmpOfSubDomain = tmp.indexOf(".");
                if(tmpOfSubDomain>=0){
                    tmp = tmp.substring(tmpOfSubDomain);
                }
            }else{
                tmp = domain.substring(0, indexOfTopLevel );
            }
            if(blockRules.contains(tmp)){
                if(Constants.isDebug){
                    Log.i("CastieADB", "BlockingKW: " + tmp);
                }
                return true;
            }
        }
        // These substrings block any host that contains them, with no rule-file entry needed;
        // "ads" not in "uploads" or "downloads", as in isAd's keyword check.
        if(domain.contains("campaign") || domain.contains("reward") || domain.contains("auction")
            || domain.contains("user_city") || (domain.contains("ads") && !domain.contains("loads"))  || domain.contains("=openload")) {
            return true;
        }
        return false;
    }

    public static boolean checkDomain(String address) {

        address = address.replace("www.", "");
        int indexOfTopLevel = address.lastIndexOf(".");
        if (indexOfTopLevel > 0) {
            try{
                String tmp = address.substring(indexOfTopLevel);
                String domainKWD = "*" + tmp;
                if (blockRules.contains(domainKWD)) {
                    if (Constants.isDebug) {
                        Log.i("CastieADB", "Blocking*: " + tmp);
                    }
                    return true;
                }
            }catch(Exception e){}
        }
        return false;
    }

    /**
     * Same middle-span idea as matchesBlockedKeyword, but the trailing dot is kept:
     * "a.tracker.test" gives ".tracker." (substring 1 to 10), and "tracker.test" gives "tracker.".
     */
    public static boolean checkKWDot(String address) {

        address = address.replace("www.", "");
        int indexOfTopLevel = address.lastIndexOf(".");
        if (indexOfTopLevel > 0) {
            try{
                String tmp;
                int indexOfSubDomain = address.indexOf(".");
                if(indexOfTopLevel>indexOfSubDomain){
                    tmp = address.substring(indexOfSubDomain , indexOfTopLevel+1);
                }else{
                    tmp = address.substring(0, indexOfTopLevel+1 );
                }
                if(blockRules.contains(tmp)){
                    if(Constants.isDebug){
                        Log.i("CastieADB", "BlockingKWD: " + tmp);
                    }
                    return true;
                }
            }catch(Exception e){}
        }
        return false;
    }

    /**
     * Builds a zero-length plain-text response declared as UTF-8, with a fresh stream on each
     * call.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream("".getBytes()));
    }


    /**
     * Merges into the existing sets without clearing them. A private copy that exists is read
     * instead of its asset. Any exception while reading either private copy sets filesBad, which
     * loads both assets on top of the lines already read.
     */
    private static Void loadFilterLists(Context context) throws IOException {

        boolean filesBad = false, loadListA = true, loadKWList= true;
        try {

            File oldBlockFile = context.getFileStreamPath("adblock.txt");
            File kwListFile = context.getFileStreamPath("adb_kwd.txt");

            if(oldBlockFile.exists()){
                FileInputStream fis3 = context.openFileInput("adblock.txt");
                InputStreamReader isr3 = new InputStreamReader(fis3);
                BufferedReader bufferedReader3 = new BufferedReader(isr3);
                String line3;
                while ((line3 = bufferedReader3.readLine()) != null) {
                    blockRules.add(line3);
                }
                loadListA = false;
            }
            loadKWList = true;
            if(kwListFile.exists()){
                FileInputStream fis2 = context.openFileInput("adb_kwd.txt");
                InputStreamReader isr2 = new InputStreamReader(fis2);
                BufferedReader bufferedReader2 = new BufferedReader(isr2);
                String line2;
                while ((line2 = bufferedReader2.readLine()) != null) {
                    keywords.add(line2);
                }
                loadKWList = false;
            }
            if(Constants.isDebug){
                Log.i("CastieADB", "inCAB: LA: "+(loadListA) + " : " + (loadKWList));
            }
        }catch(Exception e){
            filesBad = true;
            if(Constants.isDebug) {
                e.printStackTrace();
            }
        }
        BufferedReader r = null;
        // Asset read errors are swallowed, keeping the lines read so far; the finally block closes
        // the reader either way.
        if(loadListA || filesBad){
            try {
                r = new BufferedReader(new InputStreamReader(context.getAssets().open("adblock.txt")));
                String blockRule;
                while ((blockRule = r.readLine()) != null) {
                    if(!blockRules.contains(blockRule)){
                        blockRules.add(blockRule);
                    }
                }
            } catch (IOException e) {
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if(loadKWList || filesBad){
            try {
                // r is reused here; any reader from the first branch was already closed in its
                // finally block.
                r = new BufferedReader(new InputStreamReader(context.getAssets().open("keywords.txt")));
                String blockRule2;
                while ((blockRule2 = r.readLine()) != null) {
                    if(!keywords.contains(blockRule2)){
                        keywords.add(blockRule2);
                    }
                }
            } catch (IOException e) {
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears both sets through destroy, then refills them on the calling thread with the same
     * private-copy-first rule as loadFilterLists. Between the clear and the refill, isAd finds no
     * keywords or host rules. It can then block only through the fixed substrings in
     * matchesBlockedKeyword.
     */
    public static Void reloadFromAssets(Context context) throws IOException {
        destroy();
        BufferedReader r = null;
        boolean filesBad = false, loadListA = true, loadKWList= true;
        try {
            File oldBlockFile = context.getFileStreamPath("adblock.txt");
            File kwListFile = context.getFileStreamPath("adb_kwd.txt");
            if(oldBlockFile.exists()){
                FileInputStream fis3 = context.openFileInput("adblock.txt");
                InputStreamReader isr3 = new InputStreamReader(fis3);
                BufferedReader bufferedReader3 = new BufferedReader(isr3);
                String line3;
                while ((line3 = bufferedReader3.readLine()) != null) {
                    blockRules.add(line3);
                }
                loadListA = false;
            }
            loadKWList = true;
            if(kwListFile.exists()){
                FileInputStream fis2 = context.openFileInput("adb_kwd.txt");
                InputStreamReader isr2 = new InputStreamReader(fis2);
                BufferedReader bufferedReader2 = new BufferedReader(isr2);
                String line2;
                while ((line2 = bufferedReader2.readLine()) != null) {
                    keywords.add(line2);
                }
                loadKWList = false;
            }
        }catch(Exception e){
            filesBad = true;
            if(Constants.isDebug){
                e.printStackTrace();
            }
        }
        if(loadListA || filesBad) {
            try {
                r = new BufferedReader(new InputStreamReader(context.getAssets().open("adblock.txt")));
                String blockRule;
                while ((blockRule = r.readLine()) != null) {
                    blockRules.add(blockRule);
                }
            } catch (IOException e) {
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if(loadKWList || filesBad) {
            try {
                r = new BufferedReader(new InputStreamReader(context.getAssets().open("keywords.txt")));
                String blockRule;
                while ((blockRule = r.readLine()) != null) {
                    keywords.add(blockRule);
                }
            } catch (IOException e) {
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return null;
    }

    public static String getHost(String url) {

        String newHost = new String(url);
        try{
            int doubleslash = newHost.indexOf("://");
            if (doubleslash != -1) {
                newHost = newHost.substring(doubleslash + 3);
            }else{
                int dotslash = newHost.indexOf("./");
                if (dotslash > 0) {
                    newHost = newHost.substring(dotslash+2);
                }else{
                    if (newHost.startsWith("//")) {
                        newHost = newHost.substring(newHost.indexOf("//") + 2);
                    }
                }
            }
            int nextSlash = newHost.indexOf('/');
            if (nextSlash != -1) {
                newHost = newHost.substring(0, nextSlash);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return newHost;
    }

    /**
     * Subtracts date1 from date2, so the result is negative when date2 is earlier; convert
     * truncates, e.g. 90,000 ms in MINUTES gives 1.
     */
    public static long getDateDiff( Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillisec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillisec,TimeUnit.MILLISECONDS);
    }

    /**
     * Empties both sets in place; the final fields keep the same objects, so later loads add into
     * them again.
     */
    public static void destroy(){
        try{
            if(blockRules!=null){
                blockRules.clear();
            }
        }catch(Exception e){}
        try{
            if(keywords!=null){
                keywords.clear();
            }
        }catch(Exception e){}
    }

    // Flags host labels that look machine-generated (many digits, repeated characters, digit/letter alternation).
    public static Boolean isOddUrl(String url){

        String domain = "";

        try{
            URI uri = new URI(url);
            domain = uri.getHost();

            // Keeps the label just left of the last dot, with hyphens removed:
            // "x1y2z3w.cdn.site.test" becomes "site" and "ab12cd34ef.test" becomes "ab12cd34ef". A
            // host with no dot returns false. A URL with no host throws inside the try and also
            // returns false.
            int tmpOfSubDomain = domain.lastIndexOf(".");
            if(tmpOfSubDomain>=0){
                domain = domain.substring(0, tmpOfSubDomain).replace("-","");
                tmpOfSubDomain = domain.lastIndexOf(".");
                if(tmpOfSubDomain>=0){
                    domain = domain.substring(tmpOfSubDomain + 1);
                }
            }else {
                return false;
            }
            // switches counts changes between digits and letters, repeats counts a letter equal to
            // the previous character, and sameNumber counts a digit equal to the digit just before
            // it.
            int switches = 0;
            int repeats = 0;
            int sameNumber = 0;
            int letterCount = 0;

            int digits = 0;
            boolean lastWasNumber =false, lastWasWord = false;
            String lastString = "";
            int lastNumber = 0;
            int currentNumber = -1;
            int domainLen = domain.length();
            // Labels of six characters or fewer are never flagged.
            if(domainLen>6){
                for(int i=0;i < domain.length();i++)
                {
                    String tmp = "";
                    try{
                        if(i==domainLen){
                            tmp = domain.substring(i);
                        }else{
                            tmp = domain.substring(i,i+1);
                        }
                        try{
                            currentNumber = Integer.parseInt(tmp);
                        }catch (Exception e){
                            currentNumber = -1;
                        }
                        if(currentNumber!=-1){
                            digits++;
                            // lastNumber starts at 0, so a leading "0" counts toward sameNumber; a
                            // repeat in the last position is not counted.
                            if(lastNumber==currentNumber){
                                if(domainLen - 1!=i){
                                    sameNumber++;
                                }
                            }else{
                                lastNumber = currentNumber;
                            }
                            if(lastWasWord){
                                switches++;
                            }
                            // Clearing tmp leaves lastString empty after a digit, so a letter
                            // following a digit is never counted as a repeat.
                            tmp ="";
                            lastWasWord = false;
                            lastWasNumber = true;
                        }else{
                            lastNumber = -1;
                            letterCount++;
                            if(tmp.equals(lastString)){
                                repeats++;
                                tmp = lastString;
                            }
                            if(lastWasNumber){
                                switches++;
                            }
                            lastWasNumber = false;
                            lastWasWord = true;
                        }
                    }catch(Exception e){
                    }
                    lastString = tmp;
                }
            }else{
                return false;
            }
            // For "ab12cd34ef", digits is 4 and switches is 4, so it is flagged; "abcdefgh" trips
            // no threshold. An "allow:" entry for the extracted label, not the full host, clears
            // the flag.
            if(switches>2 || digits>3 || repeats>1 || sameNumber>1){
                // This summary is logged even when Constants.isDebug is false.
                Log.i("CastieADB", "TN: "+digits+ " NN: "+sameNumber + " TS: "+letterCount+ " SS: "+repeats + " AC: "+switches);
                if(Constants.isDebug){
                    Log.i("CastieADB", "BlockingODN: "+ domain);
                }
                if(blockRules.contains("allow:"+domain)){
                    return false;
                }else{
                    return true;
                }
            }
        }catch(Exception e)
        {

        }
        return false;
    }

}
