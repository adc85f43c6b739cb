/*
 * Marker interface with no methods, implemented by the response classes here.
 */
package kz.gov.quaberex.knca.basics.data.response;

public interface LayerResponse {
}
