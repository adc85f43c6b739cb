/* Stand-in for the host library's annotation of the methods a module offers to web pages. */
package kz.gov.quaberex.osgi.layer.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that a request may name. It takes the request's {@code args} as JSON text and,
 * optionally, the host's additional information as JSON text.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NCALayerMethod {
}
