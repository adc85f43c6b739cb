/*
 * Common contract for requests that state which storages an operation may use.
 */
package kz.gov.quaberex.knca.basics.data.request;

import java.util.List;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

import lombok.NonNull;

public interface LayerRequest {
    @NonNull
    List<AllowedStorage> getAllowedStorages();
}
