/* Stand-in for the signing host's own service, which the host registers for its bundles. */
package kz.gov.quaberex.osgi.layer.api;

/**
 * Marks the presence of the host. Bundles only look it up; it offers no members.
 */
public interface NCALayerService {
}
