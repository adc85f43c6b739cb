/* Stand-in for the signing host: starts the providers, JavaFX and Felix, loads the bundle and serves requests. */
package kz.gov.quaberex.osgi.layer.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javafx.application.Platform;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pcsc.device.Devices;
import kz.gov.quaberex.kalkan.pcsc.device.TokenFolder;
import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.FrameworkFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Does the host's part and no more: registers the providers, points the device stand-in at its
 * folder, starts JavaFX and Felix, registers an {@link NCALayerService} when asked, installs and
 * starts the bundle, and hands each request to the {@link ModuleService} that the request names.
 * <p>
 * {@code java -jar security-stubs.jar BUNDLE_JAR HOME [ORIGIN] [TOKENS_DIR]} reads one JSON request
 * a line from standard input and prints each answer on one line; other output goes to standard error.
 */
public class Host {

    public static final String DEFAULT_ORIGIN = "https://localhost";

    /** The packages the host shares with its bundles: the stand-ins' ones and the libraries'. */
    private static final String[] SHARED_PACKAGES = {
        "kz.gov.quaberex.kalkan",
        "kz.gov.quaberex.kalkan.asn1", "kz.gov.quaberex.kalkan.asn1.*",
        "kz.gov.quaberex.kalkan.crypto", "kz.gov.quaberex.kalkan.crypto.*",
        "kz.gov.quaberex.kalkan.exception",
        "kz.gov.quaberex.kalkan.jce", "kz.gov.quaberex.kalkan.jce.*",
        "kz.gov.quaberex.kalkan.openssl",
        "kz.gov.quaberex.kalkan.pcsc", "kz.gov.quaberex.kalkan.pcsc.*",
        "kz.gov.quaberex.kalkan.util", "kz.gov.quaberex.kalkan.util.encoders", "kz.gov.quaberex.kalkan.util.io",
        "kz.gov.quaberex.kalkan.x509.*",
        "kz.gov.quaberex.provider.*",
        "kz.gov.quaberex.reference",
        "kz.gov.quaberex.osgi.layer.api",
        "kz.gov.quaberex.osgi.layer.annotations",
        "kz.gov.quaberex.osgi.layer.exception",
        "kz.gov.quaberex.osgi.layer.nlcommons",
        "javafx.*",
        "org.json",
        "org.bouncycastle.*",
        "org.osgi.service.log",
    };

    private static boolean fxStarted;

    private final Framework framework;
    private final Path storage;
    private final String addInfo;

    public Host(File bundleJar, File home, String origin, File tokensDirOrNull, boolean registerLayerService)
            throws Exception {
        // The device stand-in's smartcardio factory goes in before anything touches javax.smartcardio.
        if (tokensDirOrNull != null) {
            System.setProperty(TokenFolder.DIR_PROPERTY, tokensDirOrNull.getAbsolutePath());
        }
        Devices.install();

        Security.addProvider(new KalkanProvider());
        Security.addProvider(new BouncyCastleProvider());
        startFx();

        File bundlesDir = new File(home, "bundles");
        Files.createDirectories(bundlesDir.toPath());
        storage = Files.createTempDirectory("security-host-felix");

        Map<String, String> config = new HashMap<>();
        config.put("ncalayer.bundlesdir", bundlesDir.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, String.join(",", SHARED_PACKAGES));

        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        addInfo = new JSONObject().put("origin", origin).toString();

        if (registerLayerService) {
            registerLayerService();
        }
        Bundle bundle = context().installBundle(bundleJar.getAbsoluteFile().toURI().toString());
        bundle.start();
    }

    private static synchronized void startFx() {
        if (!fxStarted) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // started by someone else in this JVM
            }
            fxStarted = true;
        }
        Platform.setImplicitExit(false);
    }

    public BundleContext context() {
        return framework.getBundleContext();
    }

    /** Registers the host's own service; the basics module appears once it is there. */
    public void registerLayerService() {
        context().registerService(NCALayerService.class, new NCALayerService() { }, null);
    }

    /** Hands one request to the module it names and gives the answer. */
    public String handle(String line) {
        String module;
        try {
            module = new JSONObject(line).optString("module");
        } catch (JSONException e) {
            return error("Invalid request: " + e.getMessage());
        }
        try {
            ServiceReference<?>[] refs = context().getAllServiceReferences(ModuleService.class.getName(), null);
            if (refs != null) {
                for (ServiceReference<?> ref : refs) {
                    if (module.equals(ref.getProperty("module"))) {
                        ModuleService service = (ModuleService) context().getService(ref);
                        try {
                            return service.process(line, addInfo);
                        } finally {
                            context().ungetService(ref);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return error(e.toString());
        }
        return error("Unknown module: " + module);
    }

    private static String error(String message) {
        return new JSONObject().put("status", false).put("message", message).toString();
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(30000);
        try (Stream<Path> paths = Files.walk(storage)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 4) {
            System.err.println("Usage: java -jar security-stubs.jar BUNDLE_JAR HOME [ORIGIN] [TOKENS_DIR]");
            System.exit(2);
        }
        File bundleJar = new File(args[0]);
        File home = new File(args[1]);
        String origin = args.length > 2 ? args[2] : DEFAULT_ORIGIN;
        File tokensDir = args.length > 3 ? new File(args[3]) : null;

        // Answers alone go to standard output; the bundle's and the framework's own output to standard error.
        PrintStream answers = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);

        Host host;
        try {
            host = new Host(bundleJar, home, origin, tokensDir, true);
        } catch (Exception e) {
            e.printStackTrace();
            Platform.exit();
            System.exit(1);
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    answers.println(host.handle(line).replace("\r", "").replace("\n", ""));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            host.stop();
            Platform.exit();
            System.exit(0);
        }
    }
}
