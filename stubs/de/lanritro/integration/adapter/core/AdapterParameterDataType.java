// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.core;

/**
 * How the host shows and stores a configuration parameter.
 */
public enum AdapterParameterDataType {
    STRING,
    PASSWORD
}
