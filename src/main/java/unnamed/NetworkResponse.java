/*
 * Holds a response's status code, message, headers and body, filled through setters. isSuccess is
 * true only for status 200, so 204 or 304 count as failures.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class NetworkResponse {
    public int statusCode = 0;
    public String message = null;
    public Map<String, String> headers = new HashMap();
    public byte[] data = null;

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public byte[] getData() {
        return this.data;
    }

    public String getMessage() {
        return this.message;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public boolean isSuccess() {
        return this.statusCode == 200;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    /**
     * A null map is ignored. Otherwise the given map itself is kept, so later changes by the
     * caller show up here, and addHeader writes into it.
     */
    public void setHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers = headers;
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
