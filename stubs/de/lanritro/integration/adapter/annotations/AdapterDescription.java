// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an adapter class to the host.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDescription {
    String displayName();

    String category();

    String description();

    Class<?> configurationBeanClass();

    String version();
}
