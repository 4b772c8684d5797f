// Stand-in for the host platform: OpenAPI parameter annotation (kd.bos.openapi.common.custom.annotation); on a method parameter value is the request parameter's name, on a model field its description.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD })
public @interface ApiParam {

    String value();

    boolean required() default false;
}
