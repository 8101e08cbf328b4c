// Replacement for the Connect SDK fork's DIDL-Lite parser (no registry serves it), written from MediaFragment's calls.
package com.connectsdk.core.upnp.ssdp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DLNAParser {
    private DLNAParser() {
    }

    // Turns a Browse answer (SOAP with an escaped DIDL-Lite Result) into containers and items, in order.
    // Items without their own art get cover; relative URLs are resolved against baseUrl.
    public static List<ContentFiles> getBrowseFiles(String xml, String controlUrl, String soapUrl, String cover,
                                                    String baseUrl, String objectId) throws Exception {
        List<ContentFiles> files = new ArrayList<>();
        NodeList result = parse(xml).getElementsByTagNameNS("*", "Result");
        if (result.getLength() == 0) return files;
        NodeList nodes = parse(result.item(0).getTextContent()).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element)) continue;
            Element e = (Element) nodes.item(i);
            boolean item = "item".equals(e.getLocalName());
            if (!item && !"container".equals(e.getLocalName())) continue;
            String url = "", sub = "", duration = null, art = abs(text(e, "albumArtURI"), baseUrl);
            NodeList res = e.getElementsByTagNameNS("*", "res");
            for (int r = 0; item && r < res.getLength(); r++) {
                Element re = (Element) res.item(r);
                String info = re.getAttribute("protocolInfo"), u = abs(re.getTextContent().trim(), baseUrl);
                if (info.contains(":text/") || info.contains("subtitle")) { if (sub.isEmpty()) sub = u; }
                else if (url.isEmpty()) { url = u; if (re.hasAttribute("duration")) duration = re.getAttribute("duration"); }
            }
            if (item && sub.isEmpty()) sub = abs(text(e, "CaptionInfoEx"), baseUrl);
            if (item && url.isEmpty()) continue;
            files.add(new ContentFiles(url, text(e, "title"), art.isEmpty() && item && cover != null ? cover : art, text(e, "description"),
                    e.getAttribute("id"), e.getAttribute("parentID").isEmpty() ? objectId : e.getAttribute("parentID"),
                    soapUrl, controlUrl, baseUrl, sub, duration, text(e, "class")));
        }
        return files;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String text(Element e, String localName) {
        NodeList l = e.getElementsByTagNameNS("*", localName);
        Node n = l.getLength() == 0 ? null : l.item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    static String abs(String url, String baseUrl) {
        return url.startsWith("/") && baseUrl != null ? baseUrl.replaceAll("/+$", "") + url : url;
    }
}
