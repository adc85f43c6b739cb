/*
 * Starts the host with and without the layer service already registered, and checks which module
 * services appear and that each answers a first request. A module counts as present only when
 * exactly one module service carries its name. The second test shows that the basics module
 * registers once the layer service appears.
 */
package kz.gov.quaberex.it;

import static kz.gov.quaberex.it.HostSupport.APPLET;
import static kz.gov.quaberex.it.HostSupport.BASICS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;
import kz.gov.quaberex.osgi.layer.host.Host;

/** S1 and A1: the host starts the bundle and both modules answer. */
class StartIT {

    /**
     * Filters the module services by their module property, so this is false both when the service
     * is absent and when two or more match.
     */
    private static boolean registered(Host host, String module) throws Exception {
        return host.context().getServiceReferences(ModuleService.class, "(module=" + module + ")").size() == 1;
    }

    @Test
    void bothModulesWhenTheLayerServiceIsThereAtStart() throws Exception {
        // Per the test names, the flag says whether the layer service exists at start; no token
        // folder is given here.
        Host host = HostSupport.start(true, null);
        try {
            assertTrue(registered(host, APPLET));
            assertTrue(registered(host, BASICS));

            // With no card in use, getTryCount answers -1 with error code NONE.
            JSONObject tries = HostSupport.applet(host, "getTryCount");
            assertEquals("NONE", tries.getString("errorCode"));
            assertEquals(-1, tries.getInt("result"));

            // A sign request whose signerParams is empty and which has no format still gets an
            // answer, but with status false.
            JSONObject noFormat = HostSupport.basics(host, "sign", new JSONObject().put("signerParams", new JSONObject()));
            assertFalse(noFormat.getBoolean("status"));
        } finally {
            host.stop();
        }
    }

    @Test
    void basicsModuleWhenTheLayerServiceComesLater() throws Exception {
        Host host = HostSupport.start(false, null);
        try {
            assertTrue(registered(host, APPLET));
            assertFalse(registered(host, BASICS));

            // An empty implementation is enough for the basics module to register. The check on
            // the next line has no wait, so registration must finish within this call.
            host.context().registerService(NCALayerService.class, new NCALayerService() { }, new Hashtable<>());
            assertTrue(registered(host, BASICS));
        } finally {
            host.stop();
        }
    }
}
