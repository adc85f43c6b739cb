/* Stand-in for the KALKAN provider's GeneralException: a message and, optionally, the exception before it. */
package kz.gov.quaberex.kalkan.exception;

public class GeneralException extends Exception {

    private static final long serialVersionUID = 1L;

    public GeneralException(String message) {
        super(message);
    }

    /** previous becomes the cause. */
    public GeneralException(String id, String className, String method, String message, GeneralException previous) {
        super(message, previous);
    }
}
