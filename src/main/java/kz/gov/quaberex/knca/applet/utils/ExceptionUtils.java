package kz.gov.quaberex.knca.applet.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Helpers for exception chains.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The last throwable of the cause chain: the throwable itself when it has no cause, null for
     * null. A chain that loops ends at the last throwable before the loop.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable root = throwable;
        while (root != null && seen.add(root) && root.getCause() != null && !seen.contains(root.getCause())) {
            root = root.getCause();
        }
        return root;
    }
}
