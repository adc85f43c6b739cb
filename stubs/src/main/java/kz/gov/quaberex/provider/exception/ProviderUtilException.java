/* Stand-in for the provider utility library's exception: a code, a message and, for passwords, the tries left. */
package kz.gov.quaberex.provider.exception;

public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;

    private final int tryCount;

    public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
        this(code, message, null, -1);
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause) {
        this(code, message, cause, -1);
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause, int tryCount) {
        super(message, cause);
        this.code = code;
        this.tryCount = tryCount;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }

    /** Password tries left, or -1 when not known. */
    public int getTryCount() {
        return tryCount;
    }
}
