/*
 * Keeps user settings in settings.json, located in the parent of the directory named by the bundle
 * property ncalayer.bundlesdir, with every value under a top-level settings object. Each call
 * reads the file again, so nothing is cached between calls. The loads fall back to defaults when
 * the file is missing or cannot be read, and the save rewrites the whole file.
 */
package kz.gov.quaberex.osgi.layer.bundle.basics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import kz.gov.quaberex.knca.applet.osgi.BundleLog;

import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public enum Settings {
    INSTANCE;

    /**
     * Resolved at class initialisation from the OSGi bundle that loaded this class; loading it
     * outside a bundle, or with the property unset, fails here.
     */
    private static final BundleContext CONTEXT = FrameworkUtil.getBundle(Settings.class).getBundleContext();
    private static final File HOME_DIR = new File(CONTEXT.getProperty("ncalayer.bundlesdir")).getParentFile();
    private static final File SETTINGS_FILE = new File(HOME_DIR, "settings.json");


    private static final String JSON_SETTINGS = "settings";
    private static final String JSON_RECENT_PATH = "recentPath";

    /**
     * Returns the saved path only while it still exists on disk; a missing file or any read or
     * parse error gives the empty string.
     */
    public String loadRecentPath() {
        String path = "";

        if (SETTINGS_FILE.exists()) {
            try {
                byte[] settingsBytes = Files.readAllBytes(Paths.get(SETTINGS_FILE.toURI()));
                JSONObject settingsObj = new JSONObject(new String(settingsBytes, "UTF-8")).getJSONObject(JSON_SETTINGS);
                String recentPath = settingsObj.optString(JSON_RECENT_PATH);
                if (Files.exists(Paths.get(recentPath))) {
                    path = recentPath;
                }
            } catch (IOException | JSONException e) {
                BundleLog.LOG.error("Could not load recent path", e);
            }
        }

        return path;
    }

    /**
     * Replaces only recentPath inside settings and keeps the other keys. If the existing file
     * cannot be read or has no settings object, jsonString stays null and the file is left as it
     * is.
     */
    public void saveRecentPath(@NonNull String path) {
        String jsonString = null;
        if (SETTINGS_FILE.exists()) {
            try {
                byte[] settingsBytes = Files.readAllBytes(Paths.get(SETTINGS_FILE.toURI()));
                JSONObject jsonObj = new JSONObject(new String(settingsBytes, "UTF-8"));
                jsonObj.getJSONObject(JSON_SETTINGS).remove(JSON_RECENT_PATH);
                jsonObj.getJSONObject(JSON_SETTINGS).put(JSON_RECENT_PATH, path);
                // Indents by two spaces, so the file stays readable by hand.
                jsonString = jsonObj.toString(2);
            } catch (IOException | JSONException e) {
                BundleLog.LOG.error("Could not load recent path", e);
            }
        } else {
            JSONObject jsonObj = new JSONObject();
            JSONObject settingsObj = new JSONObject();
            settingsObj.put(JSON_RECENT_PATH, path);
            jsonObj.put(JSON_SETTINGS, settingsObj);

            jsonString = jsonObj.toString(2);
        }

        if (Objects.nonNull(jsonString)) {
            try {
                // REPLACE_EXISTING is needed because Files.copy would otherwise fail once the file
                // exists.
                Files.copy(new ByteArrayInputStream(jsonString.getBytes("UTF-8")), Paths.get(SETTINGS_FILE.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                BundleLog.LOG.error("Could not save recent path", e);
            }
        }
    }

    /**
     * Only "ru" and "kk" are accepted. Any other stored value, a missing file or a read error
     * yields "kk".
     */
    public String loadLocale() {
        String currentLocale = "kk";

        if (SETTINGS_FILE.exists()) {
            try {
                byte[] settingsBytes = Files.readAllBytes(Paths.get(SETTINGS_FILE.toURI()));
                JSONObject settingsObj = new JSONObject(new String(settingsBytes, "UTF-8")).getJSONObject(JSON_SETTINGS);
                String locale = settingsObj.optString("locale", currentLocale);
                if (locale.equals("ru") || locale.equals("kk")) {
                    currentLocale = locale;
                }
            } catch (IOException | JSONException e) {
                BundleLog.LOG.error("Could not load locale", e);
            }
        }

        return currentLocale;
    }

}
