/* Stand-in for the signing host's module service interface: a bundle registers one per module. */
package kz.gov.quaberex.osgi.layer.api;

/**
 * A module of the host. The host hands each web request (a JSON text) to the service whose
 * {@code module} service property the request names, with additional information such as the
 * page's origin ({@code {"origin": ...}}), and sends the answer (a JSON text) back to the page.
 */
public interface ModuleService {

    String process(String json, String addInfo);
}
