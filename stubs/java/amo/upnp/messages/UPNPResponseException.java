// Stand-in for the UPnP library's SOAP fault: the UPnPError errorCode and errorDescription the device answered.
package amo.upnp.messages;

public class UPNPResponseException extends Exception {
	private final int detailErrorCode;
	private final String detailErrorDescription;

	public UPNPResponseException(int detailErrorCode, String detailErrorDescription) {
		super(detailErrorCode + " " + detailErrorDescription);
		this.detailErrorCode = detailErrorCode;
		this.detailErrorDescription = detailErrorDescription;
	}

	public int getDetailErrorCode() {
		return detailErrorCode;
	}

	public String getDetailErrorDescription() {
		return detailErrorDescription;
	}
}
