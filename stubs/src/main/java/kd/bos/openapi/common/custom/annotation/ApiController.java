// Stand-in for the host platform: OpenAPI controller annotation (kd.bos.openapi.common.custom.annotation); value is the base route.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiController {

    String value();

    String desc() default "";
}
