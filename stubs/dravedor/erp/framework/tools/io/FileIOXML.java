/*
 * Stand-in for the maker's framework (no registry serves it): loads an XML document by path.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;

public class FileIOXML {

    public static Document loadDocument(String path) {
        return FileUtils.readFileToDocument(new File(path));
    }
}
