/*
 * Records one download's URL, attempt limit and outcome, which callers fill in through the setters
 * as the download proceeds.
 */
package amo.utils;

/** The result of one download attempt (DownloadFileTask). */
public class CastieDFT {
    /**
     * url and maxAttempts are fixed at construction and have no getters.
     */
    private final String url;
    private final int maxAttempts;
    private int attempt, code;
    /**
     * Starts empty, so getError never returns null unless null is set.
     */
    private String error = "";
    private boolean success;

    public CastieDFT(String url, int maxAttempts) {
        this.url = url;
        this.maxAttempts = maxAttempts;
    }

    public void setAttempt(int attempt) { this.attempt = attempt; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
}
