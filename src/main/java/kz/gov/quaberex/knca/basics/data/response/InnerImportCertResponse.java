/*
 * Immutable layer response that carries the single storage ImportCertStage builds on submit.
 */
package kz.gov.quaberex.knca.basics.data.response;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

import lombok.Value;

@Value
public final class InnerImportCertResponse implements LayerResponse {
    AllowedStorage storage;
}
