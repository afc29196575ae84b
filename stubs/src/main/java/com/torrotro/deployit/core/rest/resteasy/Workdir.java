// Stand-in for the platform's work directory marker: a REST method carrying it runs with a fresh work directory.
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {

    String prefix();
}
