// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.util.dom4j;

import java.util.List;

import org.dom4j.Element;

/**
 * Helpers over dom4j elements.
 */
public final class DOM4jUtils {

    private DOM4jUtils() {
    }

    /**
     * @return the child elements of parent, in document order
     */
    public static List<Element> elements(final Element parent) {
        return parent.elements();
    }

    /**
     * @return the first child element of parent, or null when it has none
     */
    public static Element firstChildElement(final Element parent) {
        final List<Element> children = parent.elements();
        return children.isEmpty() ? null : children.get(0);
    }
}
