/*
 * Storage option that also carries a list of smartcards; equality takes in the inherited storage
 * and password rules as well.
 */
package kz.gov.quaberex.knca.basics.data;

import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SmartcardStorage extends AllowedStorage {
    /**
     * Starts as an empty list, so it is non-null until a setter replaces it.
     */
    private List<Smartcard> smartcards = new ArrayList<>();

    /**
     * Only the storage is set here; the password stays null until setPassword is called.
     */
    public SmartcardStorage(Storage storage) {
        setStorage(storage);
    }
}
