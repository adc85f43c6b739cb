/* Stand-in for the host library's annotation of classes whose methods a module offers. */
package kz.gov.quaberex.osgi.layer.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose {@link NCALayerMethod} methods the CommonInvoker may call.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NCALayerClass {
}
