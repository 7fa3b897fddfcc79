/*
 * Stand-in for the maker's framework (no registry serves it): reads an XML file into a dom4j
 * document.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class FileUtils {

    public static Document readFileToDocument(File file) {
        try {
            return new SAXReader().read(file);
        } catch (DocumentException e) {
            throw new ERPException(String.format("读取XML文件错误：%s", file.getAbsolutePath()), e);
        }
    }
}
