package dravedor.designer.utils;

import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;

import org.dom4j.Element;

/**
 * Helpers for GOT entity elements.
 */
public class GOTHelper {

    /**
     * The entity's root element above an element.
     */
    public static Element getEntityElement(Element element) {
        Element entity = element;
        while (entity.getParent() != null) {
            entity = entity.getParent();
        }
        return entity;
    }

    /**
     * An XPath that finds the property from its entity's root element.
     */
    public static String getPropertyPath(NodeProperty property) {
        GOTNode owner = property.getGOTNode();
        String ownerPath = owner == owner.getEntity() ? "." : String.format(".//*[@id='%s']", owner.getId());
        return String.format("%s/Properties/Property[Name='%s']", ownerPath, property.getName());
    }
}
