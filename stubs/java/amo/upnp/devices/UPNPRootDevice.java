// Stand-in for the UPnP library's root device: what the gateway's description XML says about it.
package amo.upnp.devices;

public class UPNPRootDevice {
	private final String modelName;

	public UPNPRootDevice(String modelName) {
		this.modelName = modelName;
	}

	public String getModelName() {
		return modelName;
	}
}
