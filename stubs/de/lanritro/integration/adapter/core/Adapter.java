// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.core;

/**
 * An adapter the host creates, configures, initialises, calls and cleans up.
 */
public interface Adapter {
    void init(Status status, long actionId) throws AdapterException;

    Object getConfigurationBean();

    void cleanup() throws AdapterException;
}
