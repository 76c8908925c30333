// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.core;

/**
 * Thrown by an adapter's life-cycle methods.
 */
public class AdapterException extends Exception {
    private static final long serialVersionUID = 1L;
}
