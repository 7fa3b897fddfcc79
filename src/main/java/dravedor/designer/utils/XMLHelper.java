package dravedor.designer.utils;

import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public class XMLHelper {

    /**
     * Validates a document against an XSD; throws with the validator's message when it does not
     * conform.
     */
    public static void schemaVerify(Source source, URL schemaUrl) throws SAXException, IOException {
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl).newValidator().validate(source);
    }
}
