/*
 * Starts a bundle that builds an Applet around a KalkanProvider, looks up NCALayerService and
 * registers OSGi ModuleService instances. The first module service takes JSON requests and calls
 * the Applet by reflection. It picks a declared method by name and argument count, converts JSON
 * arrays to int[], String[] or Object[] to suit the parameter, then invokes it and returns the
 * result as JSON, with the request uuid added when one is given. The basics module is registered
 * only once an NCALayerService is known, either at start or later from a service listener.
 * Failures are logged and answered with an errorCode JSON object.
 */
package kz.gov.quaberex.knca.applet.osgi;

import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Hashtable;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.knca.applet.Applet;
import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;
import kz.gov.quaberex.osgi.layer.bundle.basics.BasicsModuleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class KNCAAppletActivator implements BundleActivator {
  /**
   * Empty arrays used only as type probes: Class.isInstance on them tells whether a target
   * parameter accepts int[] or String[].
   */
  private static final int[] ARRAY_INT = new int[] {};
  private static final String[] ARRAY_STRING = new String[] {};
  
  private NCALayerService ncaLayerService;
  private BundleContext context;
  
  LogService logService = null;
  Applet applet=null;
  
  @Override
  public void start(BundleContext bundleContext) throws Exception {
    
    // The context must be stored first, because discovery and both registrations read this field.
    this.context = bundleContext;
    
    try {
      BundleLog.LOG.discoverLogService();

      Provider provider = new KalkanProvider();
      
      applet=new Applet(provider);
      
      // Discovery runs before registerBasicsModuleService so ncaLayerService is already set when
      // the service exists; otherwise the listener registers the basics module later.
      discoverNCALayerService();
      
      registerModuleService();
      registerBasicsModuleService();
      

    } catch (Exception e) {
      BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e);
      // The cause is logged just above; the thrown exception carries only this fixed message.
      throw new Exception("Can not start bundle KNCAApplet!");
    }
  }


  @Override
  public void stop(BundleContext context) throws Exception {

  }

  
  private synchronized void registerModuleService() {

    // TODO чтобы не привязываться к Applet классу, можно прийдумать другой путем
    final Object[] instances = new Object[] { applet };
    final Hashtable<String, String> props = new Hashtable<String, String>();
    props.put("module", Applet.class.getName());
   
    context.registerService( ModuleService.class.getName(),
        (ModuleService) (String jsonString, String jsonAddInfo) -> {
          // Declared outside the try so the error reply can name the requested method. Only
          // "method" is required, since getString throws when it is absent, while class, uuid and
          // args are optional.
          String mname = "";
          try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String cname = jsonObject.optString("class");
            String uuid =  jsonObject.optString("uuid");
            mname=jsonObject.getString("method");
            JSONArray args = jsonObject.optJSONArray("args");
            int argLen = args != null ? args.length() : 0;

            Object instance = null;
            Method method = null;
            if (!mname.isEmpty()) {
              for (int i = 0; i < instances.length; i++) {
                // An empty class name matches any instance. Only name and parameter count are
                // compared, not parameter types, and the first match found wins.
                if (cname.isEmpty() || cname.equals(instances[i].getClass().getName())) {
                  for (Method m : instances[i].getClass().getDeclaredMethods())
                    if (m.getName().equals(mname) && m.getParameterTypes().length == argLen) {
                      method = m;
                      break;
                    }
                  if (method != null) {
                    instance = instances[i];
                    break;
                  }
                }
              }
            }
            // An empty method name, an unmatched class or no method with that name and arity all
            // end here and produce an errorCode reply.
            if (method == null) {
              throw new NoSuchMethodException();
            }

            // With no args, argObjs stays null, which Method.invoke accepts for a zero-parameter
            // method.
            Object[] argObjs = null;
            if (args != null) {
              argObjs = new Object[argLen];
            }
            for (int i = 0; i < argLen; i++) {
              Object objArg = args.get(i);
              if (args.isNull(i)) {
                argObjs[i] = null;
              } else {
                if (objArg instanceof JSONArray) {
                  JSONArray arrayObj = (JSONArray) objArg;
                  // Example: args [[1,2]] for an int[] parameter becomes new int[]{1,2}; a
                  // String[] parameter gets getString per element, and any other type gets a plain
                  // Object[] of JSON values.
                  if (method.getParameterTypes()[i].isInstance(ARRAY_INT)) {
                    int[] arrayArg = new int[arrayObj.length()];
                    for (int j = 0; j < arrayArg.length; j++) {
                      arrayArg[j] = arrayObj.getInt(j);
                    }
                    argObjs[i] = arrayArg;
                  } else if (method.getParameterTypes()[i].isInstance(ARRAY_STRING)) {
                    String[] arrayArg = new String[arrayObj.length()];
                    for (int j = 0; j < arrayArg.length; j++) {
                      arrayArg[j] = arrayObj.getString(j);
                    }
                    argObjs[i] = arrayArg;
                  } else {
                    Object[] arrayArg = new Object[arrayObj.length()];
                    for (int j = 0; j < arrayArg.length; j++) {
                      arrayArg[j] = arrayObj.get(j);
                    }
                    argObjs[i] = arrayArg;
                  }
                } else {
                  // Scalars are passed as org.json parsed them, e.g. Integer or String, so invoke
                  // fails unless the parameter type accepts that boxed type.
                  argObjs[i] = objArg;
                }
              }
            }
            Object methodResult = method.invoke(instance, argObjs);
            Object resultObject = JSONObject.wrap(methodResult);
            if (uuid.isEmpty()) {
              return resultObject.toString();
            } else {
              // When a uuid is given, the wrapped result must be a JSONObject; any other result
              // makes this cast fail and falls into the error reply.
              return ((JSONObject) resultObject).put("uuid", uuid).toString();
            }
          } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e);
            // Reply shape: {"errorCode": "<exception text>. Method: <name>"}.
            return new JSONStringer().object().key("errorCode").value(e + ". Method: " + mname)
                .endObject().toString();
          }
       },props);
  }
  
  private synchronized void registerBasicsModuleService() {
    // Without an NCALayerService nothing is registered here; the listener set up in
    // discoverNCALayerService calls this again once one appears.
    if (ncaLayerService != null) {
      final Hashtable<String, String> basicsProps = new Hashtable<String, String>();
      basicsProps.put("module", "kz.gov.quaberex.knca.basics");
      context.registerService(ModuleService.class.getName(), new BasicsModuleService(), basicsProps);
      BundleLog.LOG.info("Registering BasicsModuleService");
    }
  }
  
  
  private void discoverNCALayerService() throws InvalidSyntaxException {
    String filter = "(objectClass=" + NCALayerService.class.getName() + ")";
    
    ServiceTracker<NCALayerService,NCALayerService> ncaLayerService_tracker = new ServiceTracker<NCALayerService,NCALayerService>(context, context.createFilter(filter), null);
    ncaLayerService_tracker.open();
    
    // Null when no NCALayerService is registered yet.
    ncaLayerService = ncaLayerService_tracker.getService();
    if (ncaLayerService == null) {
      // add service listener, if service is added then instance and register module
      context.addServiceListener(e -> {
        if (e.getType() == ServiceEvent.REGISTERED) {
          ncaLayerService = ncaLayerService_tracker.getService((org.osgi.framework.ServiceReference) e.getServiceReference());
          BundleLog.LOG.info("Found NCALayerService while listening");
          registerBasicsModuleService();
        }
      }, filter);
    } else {
      BundleLog.LOG.info("Found NCALayerService on load");
    }
  }
  
}
