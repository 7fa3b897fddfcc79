/*
 * Maps a layer name to a numeric level. Seven fixed names have built-in levels; any other layer's
 * level is read from its got/Ids.xml.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class LayerLevelManagerImpl implements LayerLevelManager {

    @Override
    public int getLayerLevel(String layer) {
        // Built-in levels are sys 0, obj 1, iny 2, ent 3, app 4, plg 5, ext 6; matching is exact
        // and case-sensitive.
        if ("app".equals(layer)) {
            return 4;
        } else if ("plg".equals(layer)) {
            return 5;
        } else if ("ext".equals(layer)) {
            return 6;
        } else if ("sys".equals(layer)) {
            return 0;
        } else if ("obj".equals(layer)) {
            return 1;
        } else if ("iny".equals(layer)) {
            return 2;
        } else if ("ent".equals(layer)) {
            return 3;
        }

        LayerDefinationManager defManager = ObjectContainer.getInstance(LayerDefinationManager.class);

        //其他层从该层的Ids.xml中读取层级
        File idFile = new File(defManager.getLayer(layer).getLayerModelDir(), "got/Ids.xml");

        Document doc = FileIOXML.loadDocument(idFile.getAbsolutePath());
        Element idElement = null;
        Element enumIdElement = null;
        // A root without a type attribute holds the Id elements directly. With type multi-user
        // only the first User is read; any other type throws.
        if (doc.getRootElement().attribute("type") == null) {
            //取枚举Id节点
            enumIdElement = (Element) doc.getRootElement().selectSingleNode("Id[@type='Enum']");
        } else {
            String type = doc.getRootElement().attribute("type").getValue();
            if ("multi-user".equals(type)) {
                idElement = doc.getRootElement().elements("User").get(0);
                //取第一个用户的枚举Id节点
                enumIdElement = (Element) idElement.selectSingleNode("Id[@type='Enum']");
            } else {
                throw new ERPException(ERPExceptionType.WARN, "Ids.xml文件的格式不正确");
            }
        }
        // The level is the third character of the next value: "XY7123" gives 7, and a non-digit
        // makes Integer.valueOf throw.
        String currentEnumId = enumIdElement.attribute("next").getValue();


        //枚举Id的第3位表示层级
        return Integer.valueOf(currentEnumId.substring(2,3));
    }

}
