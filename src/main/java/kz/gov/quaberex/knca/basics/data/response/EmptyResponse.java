/*
 * Layer response with no fields, for results that carry no data.
 */
package kz.gov.quaberex.knca.basics.data.response;

public class EmptyResponse implements LayerResponse {
}
