// Stand-in for the UPnP library's Internet Gateway Device client: nothing multicast; the gateway's description URL comes from system property "upnp.gateway", and SOAP actions go to its WANIPConnection (or WANPPPConnection) control URL.
package amo.upnp.impls;

import amo.upnp.devices.UPNPRootDevice;
import amo.upnp.messages.ActionResponse;
import amo.upnp.messages.UPNPResponseException;
import amo.upnp.xpath.JXPathFilterSource;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternetGatewayDevice {
	private final UPNPRootDevice root;
	private final URL controlUrl;
	private final String serviceType;
	private final int timeout;

	private InternetGatewayDevice(UPNPRootDevice root, URL controlUrl, String serviceType, int timeout) {
		this.root = root;
		this.controlUrl = controlUrl;
		this.serviceType = serviceType;
		this.timeout = timeout;
	}

	/** The gateway named by "upnp.gateway" (its description URL), or null when none is set or it is no IGD. */
	public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
		String location = System.getProperty("upnp.gateway");
		if (location == null || location.isEmpty())
			return null;
		URL url = new URL(location);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		Document desc;
		try (InputStream in = conn.getInputStream()) {
			desc = parse(in);
		}
		String deviceType = text(desc, "deviceType");
		if (deviceType == null || !deviceType.contains(":InternetGatewayDevice:"))
			return null;
		String base = text(desc, "URLBase");
		NodeList services = desc.getElementsByTagNameNS("*", "service");
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			String type = text(service, "serviceType");
			if (type != null && (type.contains(":WANIPConnection:") || type.contains(":WANPPPConnection:")))
				return new InternetGatewayDevice[]{new InternetGatewayDevice(new UPNPRootDevice(text(desc, "modelName")),
						new URL(base != null ? new URL(base) : url, text(service, "controlURL")), type, timeout)};
		}
		return null;
	}

	public UPNPRootDevice getIGDRootDevice() {
		return root;
	}

	public String getExternalIPAddress() throws IOException, UPNPResponseException {
		return call("GetExternalIPAddress").getOutActionArgumentValue("NewExternalIPAddress");
	}

	/** The number of port mappings: entries are read by index until the gateway answers that the index is past the end. */
	public Integer getNatTableSize() throws IOException, UPNPResponseException {
		int size = 0;
		try {
			while (true) {
				getGenericPortMappingEntry(size);
				size++;
			}
		} catch (UPNPResponseException e) {
			// 713 SpecifiedArrayIndexInvalid; some gateways answer 714 NoSuchEntryInArray
			if (e.getDetailErrorCode() != 713 && e.getDetailErrorCode() != 714)
				throw e;
		}
		return size;
	}

	/** The mapping of that external port, or null when the gateway has none (714 NoSuchEntryInArray). */
	public ActionResponse getSpecificPortMappingEntry(String remoteHost, int externalPort, String protocol) throws IOException, UPNPResponseException {
		try {
			return call("GetSpecificPortMappingEntry", "NewRemoteHost", remoteHost, "NewExternalPort", String.valueOf(externalPort), "NewProtocol", protocol);
		} catch (UPNPResponseException e) {
			if (e.getDetailErrorCode() == 714)
				return null;
			throw e;
		}
	}

	public ActionResponse getGenericPortMappingEntry(int index) throws IOException, UPNPResponseException {
		return call("GetGenericPortMappingEntry", "NewPortMappingIndex", String.valueOf(index));
	}

	public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort, String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
		call("AddPortMapping", "NewRemoteHost", remoteHost, "NewExternalPort", String.valueOf(externalPort), "NewProtocol", protocol,
				"NewInternalPort", String.valueOf(internalPort), "NewInternalClient", internalClient, "NewEnabled", "1",
				"NewPortMappingDescription", description, "NewLeaseDuration", String.valueOf(leaseDuration));
		// Every fault is thrown, so this never returns false. The UPnP library instead returns
		// false when the gateway refuses with 718 ConflictInMappingEntry.
		return true;
	}

	public boolean deletePortMapping(String remoteHost, int externalPort, String protocol) throws IOException, UPNPResponseException {
		call("DeletePortMapping", "NewRemoteHost", remoteHost, "NewExternalPort", String.valueOf(externalPort), "NewProtocol", protocol);
		// A missing mapping throws 714 here, where the UPnP library returns false for it.
		return true;
	}

	/** Sends one SOAP action with its in arguments (name, value pairs); a UPnPError fault becomes UPNPResponseException. */
	private ActionResponse call(String action, String... args) throws IOException, UPNPResponseException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
				.append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
		for (int i = 0; i < args.length; i += 2)
			body.append('<').append(args[i]).append('>').append(escape(args[i + 1])).append("</").append(args[i]).append('>');
		body.append("</u:").append(action).append("></s:Body></s:Envelope>");
		HttpURLConnection conn = (HttpURLConnection) controlUrl.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		conn.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null)
			throw new IOException(action + ": HTTP " + code);
		Document answer;
		try {
			answer = parse(in);
		} finally {
			in.close();
		}
		String errorCode = text(answer, "errorCode");
		if (errorCode != null)
			throw new UPNPResponseException(Integer.parseInt(errorCode.trim()), text(answer, "errorDescription"));
		NodeList found = answer.getElementsByTagNameNS("*", action + "Response");
		if (code != 200 || found.getLength() == 0)
			throw new IOException(action + ": HTTP " + code + " without a response");
		ActionResponse response = new ActionResponse();
		for (Node n = found.item(0).getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				response.addResult(n.getLocalName(), n.getTextContent());
		return response;
	}

	private static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new JXPathFilterSource(in));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad XML from the gateway: " + e.getMessage(), e);
		}
	}

	/** Text of the first element with that local name under node (in document order), or null. */
	private static String text(Node node, String name) {
		NodeList list = node instanceof Document ? ((Document) node).getElementsByTagNameNS("*", name) : ((Element) node).getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
