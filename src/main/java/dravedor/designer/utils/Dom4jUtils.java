/*
 * Parses XML text into its dom4j root element and reports a parse failure as an unchecked
 * ERPException.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * dom4j helpers.
 */
public class Dom4jUtils {

    /**
     * The root element of an XML text.
     */
    public static Element parserElement(String xml) {
        try {
            return DocumentHelper.parseText(xml).getRootElement();
        } catch (DocumentException e) {
            // The whole XML text goes into the message, so a large input gives a large message.
            throw new ERPException(ERPExceptionType.ERROR, "解析XML错误：" + xml, e);
        }
    }
}
