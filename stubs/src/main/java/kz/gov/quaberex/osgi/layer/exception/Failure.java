/* Stand-in for the host library's failure type: a code and a message for the error answer. */
package kz.gov.quaberex.osgi.layer.exception;

/**
 * A kind of failure that an error answer reports: {@code code} and {@code message}.
 */
public interface Failure {

    String getCode();

    String getMessage();
}
