/* Stand-in for the KALKAN provider's KalkanException: an error code and named details. */
package kz.gov.quaberex.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

public class KalkanException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private final Map<String, Object> details = new HashMap<>();

    public KalkanException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public KalkanException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The code, comparable with == to the PCSCCode and OCSPCode constants. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** Sets a named detail (for example "RetryCount", an Integer) and gives this exception back. */
    public KalkanException set(String name, Object value) {
        details.put(name, value);
        return this;
    }

    /** A named detail, or null. */
    public Object get(String name) {
        return details.get(name);
    }
}
