// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.core;

/**
 * The outcome of one call, as the host reads it after the operation returns.
 */
public class Status {
    private boolean error;

    public void setError() {
        error = true;
    }

    public boolean isError() {
        return error;
    }
}
