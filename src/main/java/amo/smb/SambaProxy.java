package amo.smb;

import amo.castie.roku.Constants;
import amo.utils.ServerSecurity;
import amo.utils.Utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Properties;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SambaProxy extends NanoHTTPD {
    private int requestCount = 0;

    /**
     * Listens on the port from Utils.getSMBPort() with /sdcard/ as the home directory.
     * SambaProxyService counts a successful construction as the server being up and retries when
     * this throws.
     */
    public SambaProxy() throws IOException {
        super(Utils.getSMBPort(), new File("/sdcard/"));
        Log.i("SPS", "Started");
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // A stream.smb link carries the Wi-Fi PIN.
        if(uri.contains("stream.smb/") && !Utils.getWifiPIN().equals(parms.getProperty("pin")))
            return new NanoHTTPD.Response( "403 Forbidden", "text/plain", "FORBIDDEN: Wrong PIN." );
        // Requests that pass the PIN check, and all other paths, go on to serveFile; serveFile
        // never reads the home directory or the listing flag passed here.
        return serveFile(uri, header, new File("/sdcard/"), true);
    }

    @Override
    public Response serveFile(String fileUri, Properties header, File homeDir, boolean allowDirectoryListing) {
        // res stays null while each step succeeds; the first failure sets an error response, and
        // later steps that test res == null are skipped.
        Response res = null;
        String fl = fileUri;
        boolean isValid = false;
        // Paths with stream.smb/ were already PIN-checked in serve, so the marker is stripped and
        // the UUID lookup below is skipped.
        if(fileUri.contains("stream.smb/"))
        {
            fl = fl.replace("stream.smb/", "");
            isValid=true;
        }
        else
        {
            // Outside stream.smb paths, favicon requests are refused at once instead of going
            // through the UUID lookup.
            if(fileUri.contains("favicon.ico"))
            {
                return new NanoHTTPD.Response( "404 Not Found", "text/plain", "Error 404, file not found." );
            }
        }

        // Strips one leading slash: /stream.smb/host/share/a.mp4 becomes /host/share/a.mp4 after
        // the replace above, then host/share/a.mp4 here.
        if(fl.startsWith("/"))
        {
            fl = fl.substring(fl.indexOf("/")+1);
        }

        if(!isValid)
        {
            // Any other path is served only if it contains the UUID of a registered ServerSecurity
            // entry. The first matching UUID is replaced by that entry's source IP, so
            // UUID/share/a.mp4 becomes host/share/a.mp4; with no match the request gets 404.
            Iterator<ServerSecurity> it1 = Utils.getServerSecurity().iterator();
            //Match against the proxy.
            boolean serverMatch=false;
            while(it1.hasNext())
            {
                ServerSecurity sec = it1.next();
                if(fl.contains(sec.getUUID()))
                {
                    fl = fl.replace(sec.getUUID(), sec.getSourceIP());
                    if(Constants.isDebug)Log.i("SPS", "SSEC MATCH D: " + fl);

                    serverMatch=true;
                    break;
                }
            }
            if(!serverMatch)
            {
                return new NanoHTTPD.Response( "404 Not Found", "text/plain", "Error 404, file not found." );
            }
        }



        String uri = "smb://" + fl;

        SmbFile realFile=null;
        try {
            // The host is the text before the first slash of fl, so host/share/a.mp4 gives host;
            // with no slash the whole string is used.
            String sourceIP = fl.replace("smb://", "");
            int pathStart = sourceIP.indexOf("/");
            if(pathStart >= 0)
            {
                sourceIP = sourceIP.substring(0, pathStart);
            }
            // Takes the first SambaServers entry for this host that has both a non-empty username
            // and a non-empty password; hosts without such an entry are opened without
            // credentials.
            Iterator<SambaServers> it2 = Utils.getSambaServers().iterator();
            String spUsr = "";
            String spPwd = "";
            while(it2.hasNext())
            {
                SambaServers s = it2.next();
                if(s.getSourceIP().equals(sourceIP) && !s.getUsername().equals("") && !s.getPassword().equals(""))
                {
                    spUsr = s.getUsername();
                    spPwd = s.getPassword();
                    if(Constants.isDebug)Log.i("SPS", "Using auth for " + spUsr);
                    break;
                }
            }
            NtlmPasswordAuthentication auth = null;
            // auth is built only after such an entry matched, because otherwise spUsr keeps its
            // initial literal; the host doubles as the NTLM domain.
            if(sourceIP != "" && spUsr != "" && spPwd != "")
                auth =  new NtlmPasswordAuthentication(sourceIP, spUsr, spPwd);
            realFile = new SmbFile(uri, auth);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            realFile=null;
            Log.i("amoerrNFS", "Not Found");
            // A malformed smb URL, or any other failure while building the SmbFile, ends as 404.
            res = new NanoHTTPD.Response( "404 Not Found", "text/plain", "Error 404, file not found." );
        }
        catch (Exception ss)
        {
            ss.printStackTrace();
            Log.i("amoerrNFS", "Other Error");
            res = new NanoHTTPD.Response( "404 Not Found", "text/plain", "Error 404, file not found." );
        }


        // Check if SMB file exists
        if(res == null)
        {
            try {
                // A missing file gives 404. If exists() throws SmbException, res stays null and
                // delivery is still attempted below.
                if(!realFile.exists()) {
                    res = new NanoHTTPD.Response("404 Not Found", "text/plain", "Error 1 Samba file not found.");
                }
            } catch (SmbException e) {
                if(Constants.isDebug)Log.i("SPS", "Not Found Samba");
                e.printStackTrace();
            }
        }
        // Deliver file or error file not found
        if(res == null &&realFile != null)
        {
            try
            {
                String mimeTypeForFile = null;
                // The MIME type comes from the text after the last dot of the canonical path,
                // looked up in lowercase in theMimeTypes; a path with no dot or an unknown
                // extension falls back to application/octet-stream.
                int dot = realFile.getCanonicalPath().lastIndexOf( '.' );
                if ( dot >= 0 )
                    mimeTypeForFile = theMimeTypes.get( realFile.getCanonicalPath().substring( dot + 1 ).toLowerCase());
                if ( mimeTypeForFile == null )
                    mimeTypeForFile = "application/octet-stream";
                // The ETag hashes the path, modification time and length together, so it changes
                // when the file is edited or resized.
                String etag = Integer.toHexString((realFile.getCanonicalPath()+realFile.lastModified()+realFile.length()).hashCode());
                long startFrom = 0;
                long endAt = -1;
                // Only the bytes=start-end form is parsed. For a 1000-byte file, bytes=100-199
                // gives start 100 and end 199. bytes=500- sets start 500, then fails to parse the
                // empty end and leaves end at -1. bytes=-500 has its dash at index 0, so start
                // stays 0 and end stays -1.
                String range = header.getProperty("range");
                if ( range != null )
                {
                    if(Constants.isDebug)Log.i("SPS", "R:"+range);
                    if(range.startsWith("bytes="))
                    {
                        range = range.substring( "bytes=".length() );
                        int minus = range.indexOf( '-' );
                        try
                        {
                            if ( minus > 0 )
                            {
                                startFrom = Long.parseLong( range.substring( 0, minus ));
                                endAt = Long.parseLong( range.substring( minus+1 ));
                            }
                        }
                        catch ( NumberFormatException nfe ) {
                            endAt=-1;
                        }

                    }
                    else
                    {
                        endAt=-1;
                        startFrom=0;
                    }
                }

                final long fileLen = realFile.length();
                if(Constants.isDebug)Log.i("SPS", "FL:"+fileLen+" SF:"+startFrom);
                // Any Range header, even one that was not parsed, takes the 206 path; a start at
                // or past the file length gets 416 with the total length.
                if ( range != null && startFrom >= 0 )
                {
                    if( startFrom >= fileLen)
                    {
                        if(Constants.isDebug)Log.i("SPS", "NOT SATISFIED");
                        res = new NanoHTTPD.Response( "416 Requested Range Not Satisfiable", "text/plain", "");
                        res.addHeader( "Content-Range", "bytes 0-0/" + fileLen);
                        res.addHeader( "ETag", etag);
                    }
                    else
                    {
                        // An open end means up to the last byte: bytes=500- on 1000 bytes gives
                        // end 999, newLen 500 and Content-Range bytes 500-999/1000.
                        if ( endAt < 0 )
                            endAt = fileLen-1;
                        long newLen = endAt - startFrom + 1;
                        if ( newLen < 0 ) newLen = 0;

                        final long availableBytes = newLen;
                        SmbFileInputStream smbFIP;
                        // available() is overridden to report the requested length, capped at
                        // Integer.MAX_VALUE, instead of what the SMB stream reports; skip then
                        // moves the stream to the range start.
                        smbFIP = new SmbFileInputStream(realFile)
                        {
                            @Override
                            public int available() throws IOException { return (int) Math.min(availableBytes, Integer.MAX_VALUE); }
                        };
                        smbFIP.skip( startFrom);

                        res = new NanoHTTPD.Response("206 Partial Content", mimeTypeForFile, smbFIP);
                        res.addHeader( "Content-Length", ""+newLen);
                        res.addHeader( "Content-Range",
                                "bytes "+startFrom+"-"+
                                        endAt+"/"+fileLen);
                        res.addHeader( "ETag", etag);
                    }
                }
                else
                {
                    // Without a Range header the whole file is sent as 200 with its full length.
                    final long availableBytesSecond = realFile.length();
                    SmbFileInputStream smbFIP;
                    smbFIP = new SmbFileInputStream(realFile)
                    {
                        @Override
                        public int available() throws IOException { return (int) Math.min(availableBytesSecond, Integer.MAX_VALUE); }
                    };
                    res = new NanoHTTPD.Response("200 OK", mimeTypeForFile, smbFIP);
                    res.addHeader( "Content-Length", ""+fileLen);
                    res.addHeader( "ETag", etag);
                }
            }
            catch( IOException ioe )
            {
                ioe.printStackTrace();
                Log.e("amoerr", "Log: "+fl);
                // An IOException while opening or reading the file answers 403.
                res = new NanoHTTPD.Response( "403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed." );
            }
            catch(Exception as)
            {
                as.printStackTrace();
            }
        }
        // Every response that reaches this point gets these headers: image extensions are marked
        // as Interactive transfer mode and everything else as Streaming.
        res.addHeader( "Server", Constants.CastieSV);
        if(fl.contains(".png") || fl.contains(".bmp") || fl.contains(".gif") || fl.contains(".jpg") || fl.contains(".jpeg"))
        {
            res.addHeader("TransferMode.DLNA.ORG", "Interactive");
        }
        else
        {
            res.addHeader("TransferMode.DLNA.ORG", "Streaming");
        }
        // Subtitle files also allow any origin, so players that fetch them cross-origin can read
        // them.
        if(fl.contains(".srt") || fl.contains(".vtt"))
        {
            res.addHeader("Access-Control-Allow-Origin", "*");
        }
        // Advertises DLNA content features and byte-range support on the reply.
        res.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=017000 00000000000000000000000000");
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }
}
