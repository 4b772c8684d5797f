// Stand-in for the host platform: OpenAPI request header description (kd.bos.openapi.common.custom.annotation).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiHeader {

    String name();

    String desc() default "";

    String example() default "";
}
