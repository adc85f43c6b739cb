/*
 * Lists the failure kinds for signing, CSR and certificate handling, each with a fixed message,
 * and reports its constant name as its code through the Failure interface.
 */
package kz.gov.quaberex.osgi.layer.bundle.basics.exception;

import kz.gov.quaberex.osgi.layer.exception.Failure;

import lombok.Getter;

public enum BasicsFailure implements Failure {
    SIGNING_FAILURE ("Signing has failed."),
    INVALID_SIGNING_PARAMS ("Invalid signing parameters provided."),
    CERTIFICATE_PARSING_FAILURE ("Certificate parsing failure."),
    CSR_GENERATING_FAILURE ("CSR generation has failed."),
    CERTIFICATE_IMPORTING_FAILURE ("Certificate importing failure."),
    INVALID_IMPORTING_CERTIFICATE ("Importing certificate is invalid.");

    @Getter
    private String message;

    BasicsFailure(String message) {
        this.message = message;
    }

    /**
     * Renaming a constant changes its code, since SIGNING_FAILURE reports "SIGNING_FAILURE".
     */
    @Override
    public String getCode() {
        return this.name();
    }
}
