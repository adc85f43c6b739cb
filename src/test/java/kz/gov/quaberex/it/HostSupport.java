/*
 * Starts a Host in the same process, over the jar named by the bundle.jar system property, and
 * sends it JSON requests the way a page would. Each request names a module, a method and its args,
 * and the JSON text that handle returns is parsed back into an object. Applet calls pass
 * positional arguments as an array, while basics calls pass one argument object.
 */
package kz.gov.quaberex.it;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import kz.gov.quaberex.osgi.layer.host.Host;

/** Starts the host stand-in in-process with the built bundle and talks to it as a page would. */
public final class HostSupport {

    public static final String APPLET = "kz.gov.quaberex.knca.applet.Applet";
    public static final String BASICS = "kz.gov.quaberex.knca.basics";

    private HostSupport() {
    }

    public static File tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Host start(boolean registerLayerService, File tokens) throws Exception {
        return new Host(new File(System.getProperty("bundle.jar")), tempDir("home"), "https://localhost", tokens,
                registerLayerService);
    }

    public static JSONObject applet(Host host, String method, Object... args) {
        JSONObject request = new JSONObject().put("module", APPLET).put("method", method).put("args", new JSONArray(args));
        return new JSONObject(host.handle(request.toString()));
    }

    public static JSONObject basics(Host host, String method, JSONObject args) {
        JSONObject request = new JSONObject().put("module", BASICS).put("method", method).put("args", args);
        return new JSONObject(host.handle(request.toString()));
    }
}
