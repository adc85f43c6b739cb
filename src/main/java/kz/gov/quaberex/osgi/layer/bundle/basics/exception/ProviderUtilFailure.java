package kz.gov.quaberex.osgi.layer.bundle.basics.exception;

import kz.gov.quaberex.osgi.layer.exception.Failure;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

import lombok.Getter;

/**
 * Failure reported for a ProviderUtilException: the code is the name of its
 * ProviderUtilExceptionCode, the message its own or, when it has none, the code's usual text.
 */
@Getter
public class ProviderUtilFailure implements Failure {
    private final String code;
    private final String message;

    public ProviderUtilFailure(String code, String message) {
        this.code = code;
        this.message = (message == null || message.isEmpty()) ? defaultMessage(code) : message;
    }

    private static String defaultMessage(String code) {
        ProviderUtilExceptionCode value = ProviderUtilExceptionCode.valueOf(code);
        switch (value) {
            case WRONG_KEYSTORE_PASSWORD:
                return "Wrong key store password.";
            case BLOCKED_KEYSTORE_PASSWORD:
                return "Key store password is blocked.";
            case KEYSTORE_FILE_NOT_FOUND:
                return "Key store file not found.";
            case INAPPROPRIATE_CERT:
                return "The certificate matches no key of the key store.";
            case UNKNOWN_KNCA_CERTIFICATE_TYPE:
                return "Unknown certificate type.";
            case UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION:
                return "The storage does not support this operation.";
            case WRONG_PASSWORD_PATTERN:
                return "The new password does not match the password rules.";
            case CHANGE_PASSWORD_CONSTRAINT:
                return "The key store password cannot be changed.";
            default:
                return "Provider utility failure: " + value.name() + ".";
        }
    }
}
