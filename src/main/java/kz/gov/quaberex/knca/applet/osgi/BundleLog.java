package kz.gov.quaberex.knca.applet.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The bundle's one log. Messages go to the OSGi LogService while one is registered, otherwise to
 * standard output. Levels are those of LogService: 1 error, 2 warning, 3 info, 4 debug.
 */
@SuppressWarnings("deprecation")
public enum BundleLog {
    LOG;

    private static final String[] LEVEL_NAMES = { "UNKNOWN", "ERROR", "WARNING", "INFO", "DEBUG" };

    private ServiceTracker<LogService, LogService> tracker;

    /**
     * Starts following the LogService of the framework. Outside a framework, or while the bundle
     * has no context, nothing is followed and messages go to standard output.
     */
    public synchronized void discoverLogService() throws InvalidSyntaxException {
        if (tracker != null) {
            return;
        }
        Bundle bundle = FrameworkUtil.getBundle(BundleLog.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return;
        }
        String filter = "(objectClass=" + LogService.class.getName() + ")";
        tracker = new ServiceTracker<LogService, LogService>(context, context.createFilter(filter), null);
        tracker.open();
    }

    public void log(int level, String message) {
        log(level, message, null);
    }

    public void log(int level, String message, Throwable t) {
        String text = message != null ? message : (t != null ? t.toString() : "");
        LogService logService = null;
        try {
            synchronized (this) {
                logService = tracker == null ? null : tracker.getService();
            }
            if (logService != null) {
                logService.log(level, text, t);
                return;
            }
        } catch (RuntimeException e) {
            // the service or the bundle went away: fall back to standard output
        }
        String name = level > 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : LEVEL_NAMES[0];
        System.out.println("[" + name + "] " + text);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void error(String message, Throwable t) {
        log(LogService.LOG_ERROR, message, t);
    }
}
