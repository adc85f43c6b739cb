/*
 * Immutable layer response that wraps one ViewableCert value in a final field.
 */
package kz.gov.quaberex.knca.basics.data.response;

import kz.gov.quaberex.knca.basics.data.ViewableCert;

import lombok.Value;

@Value
public final class KeystoreResponse implements LayerResponse {
    ViewableCert viewableCert;
}
