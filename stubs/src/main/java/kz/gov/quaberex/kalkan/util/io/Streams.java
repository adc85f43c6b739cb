/* Stand-in for the KALKAN provider's stream utilities. */
package kz.gov.quaberex.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Streams {

    private Streams() {
    }

    /** A stream of the text's UTF-8 bytes (token key stores read their reader's name from it). */
    public static InputStream fromString(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
