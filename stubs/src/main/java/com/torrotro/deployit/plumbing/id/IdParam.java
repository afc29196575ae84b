// Stand-in for the platform's id parameter marker: flags a REST parameter that carries an item id.
package com.torrotro.deployit.plumbing.id;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface IdParam {
}
