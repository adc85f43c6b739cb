/* Stand-in for the host library's invoker: calls a module's annotated method and builds the JSON answer. */
package kz.gov.quaberex.osgi.layer.nlcommons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.osgi.layer.annotations.NCALayerClass;
import kz.gov.quaberex.osgi.layer.annotations.NCALayerMethod;
import kz.gov.quaberex.osgi.layer.exception.CommonException;
import kz.gov.quaberex.osgi.layer.exception.Failure;

import org.json.JSONObject;

/**
 * Dispatches a request {@code {"method": NAME, "args": {...}}} to the {@link NCALayerMethod} of that
 * name on one of the given {@link NCALayerClass} instances. The method takes the args' JSON text and,
 * when it has a second parameter, the additional information's JSON text. The answer is
 * {@code {"status": true, "body": {...}}}, the body holding the returned object's properties;
 * {@link #buildJSONErrorResponse(Exception)} gives {@code {"status": false, "code": ..., "message": ...}}.
 */
public class CommonInvoker {

    /** Code of an error answer for an exception that carries no {@link Failure}. */
    public static final String GENERIC_FAILURE_CODE = "COMMON_FAILURE";

    private final List<Object> instances;

    public CommonInvoker(List<Object> instances) {
        this.instances = new ArrayList<>(instances);
    }

    public String invoke(String jsonRequest, String jsonAddInfo) throws Exception {
        JSONObject request = new JSONObject(jsonRequest);
        String methodName = request.getString("method");
        Object args = request.opt("args");
        String argsText = args == null || JSONObject.NULL.equals(args) ? "{}" : args.toString();

        for (Object instance : instances) {
            if (!instance.getClass().isAnnotationPresent(NCALayerClass.class)) {
                continue;
            }
            for (Method method : instance.getClass().getMethods()) {
                if (!method.isAnnotationPresent(NCALayerMethod.class) || !method.getName().equals(methodName)) {
                    continue;
                }
                Object result;
                try {
                    switch (method.getParameterCount()) {
                        case 1:
                            result = method.invoke(instance, argsText);
                            break;
                        case 2:
                            result = method.invoke(instance, argsText, jsonAddInfo);
                            break;
                        default:
                            continue;
                    }
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
                return new JSONObject()
                        .put("status", true)
                        .put("body", result == null ? new JSONObject() : JSONObject.wrap(result))
                        .toString();
            }
        }
        throw new NoSuchMethodException("Unknown method: " + methodName);
    }

    public String buildJSONErrorResponse(Exception e) {
        Failure failure = null;
        for (Throwable t = e; t != null && failure == null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof CommonException) {
                failure = ((CommonException) t).getFailure();
            }
        }

        JSONObject answer = new JSONObject().put("status", false);
        if (failure != null) {
            answer.put("code", failure.getCode()).put("message", failure.getMessage());
        } else {
            Throwable t = e;
            while (t instanceof InvocationTargetException && t.getCause() != null) {
                t = t.getCause();
            }
            answer.put("code", GENERIC_FAILURE_CODE).put("message", t.getMessage() != null ? t.getMessage() : t.toString());
        }
        return answer.toString();
    }
}
