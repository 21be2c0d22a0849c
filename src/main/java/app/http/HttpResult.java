/*
 * Holds the status code, body and optional numeric error codes of a finished HTTP request.
 */
package app.http;

public final class HttpResult {
    public final int    statusCode;
    public final String body;
    public final Integer errorCode;
    public final Integer errorSubcode;

    public HttpResult(int statusCode, String body, Throwable error, Integer errorCode, Integer errorSubcode) {
        this.statusCode   = statusCode;
        this.body         = body;
        this.errorCode    = errorCode;
        this.errorSubcode = errorSubcode;
    }

    public boolean isSuccess() {
        // Only 200, 201, 202 and 304 count as success; e.g. 204, or any 3xx other than 304,
        // returns false.
        return statusCode == 200 || statusCode == 202 || statusCode == 304 || statusCode == 201;
    }
}
