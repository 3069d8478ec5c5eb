// Stand-in for the maker's SDK marker of a deprecated extension class.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface SdkDeprecated {
}
