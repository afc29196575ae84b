// Stand-in for the platform's property marker: the type registry treats each field carrying it as a property.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    String category() default "";

    boolean password() default false;

    boolean required() default false;

    String defaultValue() default "";

    boolean asContainment() default false;

    String description() default "";
}
