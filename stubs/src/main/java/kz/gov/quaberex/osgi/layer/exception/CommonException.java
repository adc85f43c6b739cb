/* Stand-in for the host library's exception that carries a Failure to the error answer. */
package kz.gov.quaberex.osgi.layer.exception;

/**
 * Unchecked exception carrying the {@link Failure} that the error answer reports.
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Failure failure;

    public CommonException(Failure failure) {
        super(failure.getMessage());
        this.failure = failure;
    }

    public CommonException(Failure failure, Throwable cause) {
        super(failure.getMessage(), cause);
        this.failure = failure;
    }

    public Failure getFailure() {
        return failure;
    }
}
