/* Stand-in for the KALKAN provider's Storage: the kinds of key store, each named by its key store type. */
package kz.gov.quaberex.kalkan;

public enum Storage {
    PKCS12(false),
    JKS(false),
    KAZTOKEN(true),
    KZIDCARD(true),
    ETOKEN_72K(true),
    JACARTA(true),
    AKEY(true),
    ETOKEN_5110(true);

    private final boolean token;

    Storage(boolean token) {
        this.token = token;
    }

    /** The constant's name, which is also the key store type under the KALKAN provider. */
    public String getName() {
        return name();
    }

    /** True for the smart cards and tokens, false for the key store files. */
    public boolean isToken() {
        return token;
    }

    /** The storage of that name, or null for an unknown (or null) name. */
    public static Storage get(String name) {
        if (name == null) {
            return null;
        }
        for (Storage s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return null;
    }
}
