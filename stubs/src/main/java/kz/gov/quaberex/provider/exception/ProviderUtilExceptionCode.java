/* Stand-in for the provider utility library's failure codes. */
package kz.gov.quaberex.provider.exception;

public enum ProviderUtilExceptionCode {
    /** The key store or token refused the password (the exception carries the tries left, or -1). */
    WRONG_KEYSTORE_PASSWORD,
    /** The token's password is blocked: no tries left. */
    BLOCKED_KEYSTORE_PASSWORD,
    /** No key store file at the path, or none in the folder that holds the certificate's key. */
    KEYSTORE_FILE_NOT_FOUND,
    /** The key store holds no key matching the certificate. */
    INAPPROPRIATE_CERT,
    /** The certificate is neither for authentication nor for signing. */
    UNKNOWN_KNCA_CERTIFICATE_TYPE,
    /** The operation is not offered for this storage. */
    UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
    /** The new password does not fit the password rules. */
    WRONG_PASSWORD_PATTERN,
    /** The key store holds an entry that cannot be rewritten (an empty alias). */
    CHANGE_PASSWORD_CONSTRAINT,
    /** The key store could not be opened for another reason. */
    KEYSTORE_LOAD_ERROR,
    /** No key under the alias. */
    KEY_NOT_FOUND,
    /** The key pair or its certification request could not be made (or the algorithm is unknown). */
    KEY_GENERATION_ERROR,
    /** The certificate path does not validate. */
    CERT_PATH_INVALID,
    /** The certificate is revoked (the root cause is a KalkanException with OCSPCode.STATUS_REVOKED). */
    CERT_REVOKED,
    /** The OCSP check gave no answer on the certificate's status. */
    OCSP_ERROR,
    /** The time-stamp authority gave no token. */
    TSA_ERROR,
    /** Signing or encoding failed. */
    SIGNING_ERROR
}
