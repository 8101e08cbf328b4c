/*
 * Holds a site URL with its ignoreLoop flag, set together by the two-argument constructor.
 */
package amo.castie.roku;

public class siteList {
    public String siteUrl;
    public boolean ignoreLoop;

    public siteList(){

    }
    public siteList(String SiteUrl,boolean IgnoreLoop){
        siteUrl = SiteUrl;
        ignoreLoop = IgnoreLoop;
    }
}
