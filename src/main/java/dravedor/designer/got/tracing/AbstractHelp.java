/*
 * Tracing output is built as dom4j elements. findSingleNode tags each element with the entity and
 * the inner node that it stands for, and looks their names up in the GOTManager that
 * ObjectContainer holds.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.erp.framework.core.ObjectContainer;

import org.dom4j.Element;

/**
 * Base of the tracing helps.
 */
public abstract class AbstractHelp {

    /**
     * Writes a node's type, ids and names onto the element that stands for it.
     */
    protected void findSingleNode(Element node, String nodeType, String entityId, String innerId) {
        node.addAttribute("type", nodeType);
        node.addAttribute("entityId", entityId);
        node.addAttribute("innerId", innerId);
        // If the entity is not loaded, only the type and the ids are written, and no name is
        // added.
        EntityNode entity = ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
        if (entity != null) {
            node.addAttribute("entityName", entity.getName());
            // A null innerId means the element stands for the entity itself, so only entityName is
            // set.
            GOTNode inner = innerId == null ? null : entity.getChildNode(innerId);
            if (inner != null) {
                node.addAttribute("name", inner.getName());
            }
        }
    }
}
