package kz.gov.quaberex.knca.basics.data;

import kz.gov.quaberex.kalkan.Storage;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A key store file storage. The path is a key store file or a folder for new key files; "" until
 * one is chosen.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class FileStorage extends AllowedStorage {
    private String path = "";

    public FileStorage(Storage storage) {
        setStorage(storage);
    }

    public FileStorage(Storage storage, String path) {
        setStorage(storage);
        this.path = path;
    }
}
