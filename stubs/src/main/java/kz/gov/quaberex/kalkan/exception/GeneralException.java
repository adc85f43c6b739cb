/* Stand-in for the KALKAN provider's GeneralException: a message and, optionally, where it arose. */
package kz.gov.quaberex.kalkan.exception;

public class GeneralException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String className;

    private final String method;

    public GeneralException(String message) {
        super(message);
        this.id = null;
        this.className = null;
        this.method = null;
    }

    /** previous becomes the cause. */
    public GeneralException(String id, String className, String method, String message, GeneralException previous) {
        super(message, previous);
        this.id = id;
        this.className = className;
        this.method = method;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public String getMethod() {
        return method;
    }
}
