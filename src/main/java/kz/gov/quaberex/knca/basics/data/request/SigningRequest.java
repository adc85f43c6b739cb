/*
 * Holds the inputs of one signing request; origin, allowed storages and data must be set, and the
 * other fields may stay null.
 */
package kz.gov.quaberex.knca.basics.data.request;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.SignerParams;
import kz.gov.quaberex.provider.utils.model.SigningParams;
import kz.gov.quaberex.reference.KeyStoreEntry;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class SigningRequest implements LayerRequest {

    @NonNull
    private String origin;

    @NonNull
    private List<AllowedStorage> allowedStorages;

    private SigningParams signingParams;

    private SignerParams signerParams;

    @NonNull
    private String[] data;

    private KeyStore keyStore;
    private char[] password;

    private Map<String, KeyStoreEntry> aliasToEntry;

    private byte[] logo;
}
