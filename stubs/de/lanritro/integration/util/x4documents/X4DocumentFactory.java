// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;

/**
 * Creates X4Documents from text or from a dom4j document. The text is held as a Java string, so
 * the encoding and MIME type are not needed to read it.
 */
public final class X4DocumentFactory {

    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(final String content, final String encoding, final String mimeType) {
        return new X4Document(content);
    }

    public static X4Document createX4Document(final Document document) {
        return new X4Document(document.asXML());
    }
}
