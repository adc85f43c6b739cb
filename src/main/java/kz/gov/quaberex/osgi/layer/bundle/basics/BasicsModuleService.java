/*
 * Routes JSON requests from the layer to the bundle's annotated methods. The constructor looks up
 * the log service, then builds one CommonInvoker over a PKIExtras and a PKIEssentials instance.
 * Each process call passes both JSON strings to that invoker and turns any exception into the
 * invoker's JSON error response.
 */
package kz.gov.quaberex.osgi.layer.bundle.basics;

import static kz.gov.quaberex.knca.applet.osgi.BundleLog.LOG;

import java.security.Security;
import java.util.Arrays;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.nlcommons.CommonInvoker;

import org.json.JSONObject;
import org.osgi.framework.InvalidSyntaxException;

public class BasicsModuleService implements ModuleService {

    private static final String NCA_ORIGIN = "https://nca.quaberex.gov.kz";
    private static final String CA_ORIGIN = "https://ca.quaberex.gov.kz";

    private CommonInvoker invoker;

    public BasicsModuleService() {
        try {
            LOG.discoverLogService();
        }
        catch (InvalidSyntaxException ex) {
            System.out.println("LogService is not registered.");
        }
        
        LOG.info("Obtaining provider: " + Security.getProvider("KALKAN"));
        
        invoker = new CommonInvoker(Arrays.asList(new PKIExtras(), new PKIEssentials()));
    }

    @Override
    public String process(String jsonString, String jsonAddInfo) {
        String ret;

        try {
            // jsonAddInfo must parse as a JSON object; otherwise the invoker is never called and
            // the caller gets an error response.
            JSONObject jsonAddInfoObj = new JSONObject(jsonAddInfo);
            jsonAddInfoObj.optString("origin", "UNIDENTIFIED");

            ret = invoker.invoke(jsonString, jsonAddInfo);
        }
        catch (Exception e) {
            ret = invoker.buildJSONErrorResponse(e);
            e.printStackTrace();
        }

        return ret;
    }
}
