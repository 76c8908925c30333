// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * A document passed between the host and an adapter, held as text.
 */
public class X4Document {
    private final String content;

    X4Document(final String content) {
        this.content = content;
    }

    /**
     * @return the content parsed as XML
     */
    public Document getAsDocument() throws DocumentException {
        return DocumentHelper.parseText(content);
    }

    /**
     * @return the content as text, XML or not
     */
    public String getContent() {
        return content;
    }
}
