// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method the host calls as the operation of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdapterOperation {
    String name();
}
