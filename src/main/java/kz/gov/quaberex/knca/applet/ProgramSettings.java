package kz.gov.quaberex.knca.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kz.gov.quaberex.knca.applet.osgi.BundleLog;

import org.osgi.service.log.LogService;

/**
 * Shared settings of the Swing dialogs. The dictionary holds the texts they show, read once from
 * the bundle's UTF-8 properties resource.
 */
public class ProgramSettings {

    private static final String DICTIONARY_RESOURCE = "/i18n/dictionary.properties";

    private static ProgramSettings instance;

    private final Properties dictionary = new Properties();

    private ProgramSettings() {
        try (InputStream in = ProgramSettings.class.getResourceAsStream(DICTIONARY_RESOURCE)) {
            if (in == null) {
                BundleLog.LOG.log(LogService.LOG_WARNING, "Dictionary " + DICTIONARY_RESOURCE + " not found");
            } else {
                dictionary.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, "Could not read dictionary " + DICTIONARY_RESOURCE, e);
        }
    }

    public static synchronized ProgramSettings getInstance() {
        if (instance == null) {
            instance = new ProgramSettings();
        }
        return instance;
    }

    /**
     * The text under key, or the key itself when the dictionary has none.
     */
    public String getDictionary(String key) {
        return dictionary.getProperty(key, key);
    }
}
