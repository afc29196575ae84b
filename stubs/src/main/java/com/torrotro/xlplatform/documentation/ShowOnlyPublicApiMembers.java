// Stand-in for the platform's API documentation marker: limits a type's API documentation to its public API members.
package com.torrotro.xlplatform.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ShowOnlyPublicApiMembers {
}
