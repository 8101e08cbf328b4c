package amo.castie.roku;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To get the IAP response code that caused this exception to be thrown,
 * call {@link getResult().getResponse()}.
 */
public class IabException extends Exception {
	/**
	 * Holds the error result; the exception message is always taken from this result's message.
	 */
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		// Dereferences r directly, so a null result throws a NullPointerException here.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the result that signified the error. */
	public IabResult getResult() {
		return mResult;
	}
}
