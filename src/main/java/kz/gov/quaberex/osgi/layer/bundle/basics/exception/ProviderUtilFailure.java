package kz.gov.quaberex.osgi.layer.bundle.basics.exception;

import kz.gov.quaberex.osgi.layer.exception.Failure;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Failure reported for a ProviderUtilException: the code is the name of its
 * ProviderUtilExceptionCode, the message the one its caller gives.
 */
@Getter
@AllArgsConstructor
public class ProviderUtilFailure implements Failure {
    private final String code;
    private final String message;
}
