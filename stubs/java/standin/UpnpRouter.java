// Stand-in for a Wi-Fi router's UPnP Internet Gateway Device (WANIPConnection:1) on 127.0.0.1: keeps a port mapping table and the external IP it is given; point the app at it with -Dupnp.gateway=<descriptionUrl()>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpnpRouter {
	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	private final HttpServer server;
	private final String externalIp;
	private final List<Map<String, String>> table = new ArrayList<>();

	private UpnpRouter(int port, String externalIp) throws IOException {
		this.externalIp = externalIp;
		server = Http.loopback(port);
		// The service entry lists only serviceType, serviceId and controlURL. The UPnP device
		// description also requires SCPDURL and eventSubURL for each service.
		server.createContext("/rootDesc.xml", ex -> Http.send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
				+ "<friendlyName>Stand-in router</friendlyName><modelName>Standin IGD</modelName><UDN>uuid:standin-igd</UDN><deviceList><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><UDN>uuid:standin-wan</UDN><deviceList><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><UDN>uuid:standin-wanconn</UDN><serviceList><service>"
				+ "<serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
				+ "</service></serviceList></device></deviceList></device></deviceList></device></root>"));
		server.createContext("/ctl/IPConn", this::control);
	}

	public static UpnpRouter start(int port, String externalIp) throws IOException {
		UpnpRouter router = new UpnpRouter(port, externalIp);
		router.server.start();
		return router;
	}

	public void stop() {
		server.stop(0);
	}

	public String descriptionUrl() {
		return Http.base(server) + "/rootDesc.xml";
	}

	/** A copy of the mapping table: one map of AddPortMapping arguments per entry, in the order added. */
	public synchronized List<Map<String, String>> mappings() {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> m : table)
			copy.add(new LinkedHashMap<>(m));
		return copy;
	}

	private synchronized void control(HttpExchange ex) throws IOException {
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		Map<String, String> in = new LinkedHashMap<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node call = factory.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS("*", action).item(0);
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					in.put(n.getLocalName(), n.getTextContent().trim());
		} catch (Exception e) {
			fault(ex, 402, "Invalid Args");
			return;
		}
		Map<String, String> out = new LinkedHashMap<>();
		switch (action) {
			case "GetExternalIPAddress":
				out.put("NewExternalIPAddress", externalIp);
				break;
			case "GetSpecificPortMappingEntry": {
				Map<String, String> m = find(in);
				if (m == null) {
					fault(ex, 714, "NoSuchEntryInArray");
					return;
				}
				out.putAll(m);
				out.keySet().removeAll(List.of("NewRemoteHost", "NewExternalPort", "NewProtocol"));
				break;
			}
			case "GetGenericPortMappingEntry": {
				int index;
				try {
					index = Integer.parseInt(in.get("NewPortMappingIndex"));
				} catch (NumberFormatException e) {
					index = -1;
				}
				if (index < 0 || index >= table.size()) {
					fault(ex, 713, "SpecifiedArrayIndexInvalid");
					return;
				}
				out.putAll(table.get(index));
				break;
			}
			case "AddPortMapping": {
				if (!in.keySet().containsAll(List.of("NewExternalPort", "NewProtocol", "NewInternalPort", "NewInternalClient")) || in.get("NewInternalClient").isEmpty()
						|| !in.get("NewExternalPort").matches("\\d+") || !in.get("NewInternalPort").matches("\\d+")) {
					fault(ex, 402, "Invalid Args");
					return;
				}
				Map<String, String> m = find(in);
				if (m != null && !m.get("NewInternalClient").equals(in.get("NewInternalClient"))) {
					fault(ex, 718, "ConflictInMappingEntry");
					return;
				}
				// The entry is stored without a lease: NewLeaseDuration is kept as text, and the
				// mapping never expires. A WANIPConnection gateway removes a mapping once its
				// lease runs out.
				table.remove(m);
				table.add(in);
				break;
			}
			case "DeletePortMapping": {
				Map<String, String> m = find(in);
				if (m == null) {
					fault(ex, 714, "NoSuchEntryInArray");
					return;
				}
				table.remove(m);
				break;
			}
			// Only the five actions above are handled. Any other WANIPConnection action, such as
			// GetStatusInfo or GetConnectionTypeInfo, gets fault 401 here.
			default:
				fault(ex, 401, "Invalid Action");
				return;
		}
		StringBuilder args = new StringBuilder();
		out.forEach((k, v) -> args.append('<').append(k).append('>').append(Http.xml(v)).append("</").append(k).append('>'));
		Http.send(ex, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + args + "</u:" + action + "Response>"));
	}

	private Map<String, String> find(Map<String, String> key) {
		for (Map<String, String> m : table)
			if (m.getOrDefault("NewRemoteHost", "").equals(key.getOrDefault("NewRemoteHost", "")) && m.get("NewExternalPort").equals(key.get("NewExternalPort"))
					&& m.get("NewProtocol").equalsIgnoreCase(String.valueOf(key.get("NewProtocol"))))
				return m;
		return null;
	}

	private static void fault(HttpExchange ex, int code, String description) throws IOException {
		Http.send(ex, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>" + description
				+ "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
				+ body + "</s:Body></s:Envelope>";
	}

	/** Arguments: [port (0 = any free)] [external IP]. Runs until killed. */
	public static void main(String[] args) throws IOException {
		UpnpRouter router = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "203.0.113.7");
		System.out.println("-Dupnp.gateway=" + router.descriptionUrl());
	}
}
