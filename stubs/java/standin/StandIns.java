// Stand-in devices for casting without hardware: a UPnP TV (MediaRenderer) and a DLNA media server, on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Usage: standin.StandIns tv 127.0.0.1:PORT | dlna 127.0.0.1:PORT FOLDER
public class StandIns {
    public static void main(String[] a) throws Exception {
        if (a.length >= 2 && a[0].equals("tv")) System.out.println("TV at " + new TV(a[1]).location());
        else if (a.length >= 3 && a[0].equals("dlna")) System.out.println("DLNA server at " + new MediaServer(a[1], new File(a[2])).location());
        else { System.err.println("usage: standin.StandIns tv 127.0.0.1:PORT | dlna 127.0.0.1:PORT FOLDER"); System.exit(2); }
    }

    // Base of the two devices: an HTTP server on 127.0.0.1 (port 0 picks a free one) serving /description.xml.
    abstract static class Device {
        final HttpServer server;
        final ExecutorService pool = Executors.newCachedThreadPool();

        /**
         * Only the port of hostPort is used, and the server always binds 127.0.0.1. Unlike a real
         * UPnP device, it sends no SSDP announcements and answers no M-SEARCH, so a control point
         * must be given location() directly.
         */
        Device(String hostPort, String deviceType, String name, String[] services) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1))), 0);
            server.setExecutor(pool);
            StringBuilder s = new StringBuilder();
            for (String sv : services)
                s.append("<service><serviceType>urn:schemas-upnp-org:service:").append(sv).append(":1</serviceType><serviceId>urn:upnp-org:serviceId:")
                        .append(sv).append("</serviceId><controlURL>/").append(sv).append("/control</controlURL><SCPDURL>/").append(sv).append(".xml</SCPDURL></service>");
            // Each service's SCPDURL is listed here but never served in this stub, so fetching it
            // gives 404, unlike a real device.
            String description = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>urn:schemas-upnp-org:device:" + deviceType + ":1</deviceType><friendlyName>" + name + "</friendlyName>"
                    + "<manufacturer>Castie stand-in</manufacturer><modelName>Stand-in " + deviceType + "</modelName><UDN>uuid:standin-" + deviceType + "-" + port()
                    + "</UDN><serviceList>" + s + "</serviceList></device></root>";
            server.createContext("/description.xml", x -> reply(x, 200, "text/xml", description));
            for (String sv : services)
                server.createContext("/" + sv + "/control", x -> {
                    String body = new String(x.getRequestBody().readAllBytes(), "UTF-8"), sa = String.valueOf(x.getRequestHeaders().getFirst("SOAPAction"));
                    String action = sa.replaceAll(".*#|\"", "");
                    String out = action(sv, action, body);
                    // Any unknown action or failed lookup gets UPnP error 401, where a real
                    // ContentDirectory answers a missing object with 701.
                    if (out == null) reply(x, 500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                            + "<errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
                    else reply(x, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + sv + ":1\">" + out + "</u:" + action + "Response>"));
                });
        }

        // The out-arguments of one action as XML, or null for an action this device does not have.
        abstract String action(String service, String action, String body);

        public int port() { return server.getAddress().getPort(); }

        public String location() { return "http://127.0.0.1:" + port() + "/description.xml"; }

        public void stop() {
            server.stop(0);
            pool.shutdownNow();
        }
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // An in-argument of a SOAP request, entities decoded.
    static String arg(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
