// Stand-in for the host platform: OpenAPI GET route annotation (kd.bos.openapi.common.custom.annotation); value is the route under the controller's.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiGetMapping {

    String value();

    String desc() default "";
}
