/*
 * Each constant pairs a display description with the filename glob patterns it matches.
 */
package kz.gov.quaberex.knca.basics.data;

import lombok.Getter;

public enum FileExtensions {
    /**
     * Passes no patterns, so getExts returns an empty array.
     */
    ALL("All files"),
    PKCS12("Keystore files (*.p12, *.pfx, *.jks)", "*.p12", "*.pfx", "*.jks"),
    CERTIFICATES("Certificates (*.crt, *.cer)", "*.crt", "*.cer"),
    CMS("CMS files", "*.cms");

    @Getter
    private String[] exts;
    @Getter
    private String desc;

    /**
     * The description comes first because the varargs patterns must be the last parameter.
     */
    FileExtensions(String desc, String... exts) {
        this.exts = exts;
        this.desc = desc;
    }
}
