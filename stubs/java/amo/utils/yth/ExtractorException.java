// Stand-in for the YouTube extractor library's error: why a watch page gave no streams.
package amo.utils.yth;

public class ExtractorException extends Exception {
	public ExtractorException(String message) {
		super(message);
	}
}
