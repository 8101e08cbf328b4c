// Stand-in for the UPnP library's action response: the out arguments of a SOAP answer, by name.
package amo.upnp.messages;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionResponse {
	private final Map<String, String> outArguments = new LinkedHashMap<>();

	public void addResult(String name, String value) {
		outArguments.put(name, value);
	}

	public String getOutActionArgumentValue(String name) {
		return outArguments.get(name);
	}

	@Override
	public String toString() {
		return outArguments.toString();
	}
}
