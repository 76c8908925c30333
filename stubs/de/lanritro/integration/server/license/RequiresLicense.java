// Stand-in for the integration server's licence API, which is not served anywhere.
package de.lanritro.integration.server.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an adapter that needs a licence; the host applies violationReaction when none is found.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresLicense {
    Reaction violationReaction();
}
