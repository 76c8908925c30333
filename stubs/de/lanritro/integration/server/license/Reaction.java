// Stand-in for the integration server's licence API, which is not served anywhere.
package de.lanritro.integration.server.license;

/**
 * What the host does when a licence check fails.
 */
public enum Reaction {
    Log
}
