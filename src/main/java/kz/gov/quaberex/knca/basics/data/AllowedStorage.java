/*
 * Abstract holder pairing a kalkan Storage with its password; Lombok generates accessors, equals,
 * hashCode and toString.
 */
package kz.gov.quaberex.knca.basics.data;

import kz.gov.quaberex.kalkan.Storage;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public abstract class AllowedStorage {
    private Storage storage;
    /**
     * The password is left out of equals, hashCode and toString output.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private char[] password;
}
