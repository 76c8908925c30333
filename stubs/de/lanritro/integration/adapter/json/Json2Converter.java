// Stand-in for the integration server's adapter SDK, which is not served anywhere.
package de.lanritro.integration.adapter.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Converts a JSON object into XML: root element json, an element per key, nested objects
 * nested, each item of an array repeating its key's element, null as an empty element.
 */
public class Json2Converter {

    /**
     * @param input a document whose text is a JSON object
     * @return the XML document converted from it
     */
    public X4Document doJSON2XML(final X4Document input) {
        final Element root = DocumentHelper.createElement("json");
        fill(root, JsonParser.parseString(input.getContent()));
        return X4DocumentFactory.createX4Document(DocumentHelper.createDocument(root));
    }

    private void fill(final Element element, final JsonElement value) {
        if (value.isJsonObject()) {
            for (final Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
                addMember(element, member.getKey(), member.getValue());
            }
        } else if (value.isJsonPrimitive()) {
            element.setText(value.getAsString());
        }
    }

    private void addMember(final Element parent, final String key, final JsonElement value) {
        if (value.isJsonArray()) {
            for (final JsonElement item : value.getAsJsonArray()) {
                addMember(parent, key, item);
            }
        } else {
            fill(parent.addElement(key), value);
        }
    }
}
