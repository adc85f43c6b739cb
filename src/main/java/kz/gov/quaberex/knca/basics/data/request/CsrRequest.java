/*
 * Immutable request that carries the storages permitted for creating a certificate signing
 * request.
 */
package kz.gov.quaberex.knca.basics.data.request;

import java.util.List;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

import lombok.NonNull;
import lombok.Value;

@Value
public class CsrRequest implements LayerRequest {
    /**
     * The Lombok constructor throws NullPointerException on null.
     */
    @NonNull List<AllowedStorage> allowedStorages;
}
