// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration bean that the host fills from the setting named displayName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
    AdapterParameterDataType dataType();

    String displayName();

    String description();

    boolean optional();
}
