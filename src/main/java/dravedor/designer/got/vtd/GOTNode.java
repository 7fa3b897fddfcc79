/*
 * A GOTNode is a light handle: its entity plus the VTD token index of one element. Every read
 * acquires the entity's shared VTDNav, moves the cursor back to this node with recoverNode, reads,
 * and then releases the nav in finally. Because the cursor is shared, that acquire-then-recover
 * order is what keeps a read on the right element. Checked NavException and VTDException are
 * turned into ERPException, except by the few methods that declare NavException.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of an entity's document, by its VTD token index.
 */
public class GOTNode {

    /**
     * The entity owns the shared VTDNav. It is itself a GOTNode that stands for the root element,
     * which node() relies on when it casts.
     */
    private EntityNode entity;

    /**
     * The token index of this element, used by recoverNode to put the cursor back.
     */
    private int nodeIndex;

    /**
     * Leaves entity and index unset, so setEntity and setNodeIndex must both run before any read.
     */
    public GOTNode() {
    }

    public GOTNode(EntityNode entity, int nodeIndex) {
        this.entity = entity;
        this.nodeIndex = nodeIndex;
    }

    public EntityNode getEntity() {
        return entity;
    }

    public void setEntity(EntityNode entity) {
        this.entity = entity;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    /**
     * Moves the entity's cursor to this node. The caller holds the entity's nav.
     */
    public void recoverNode() throws NavException {
        // Every reader in this class calls this between its own acquireEntityNav and
        // releaseEntityNav, so the cursor stays on this node while it reads.
        entity.acquireEntityNav(false).recoverNode(nodeIndex);
    }

    public String getNodeType() {
        VTDNav nav = entity.acquireEntityNav();
        try {
            // For an element token, toString of the index gives the tag name, so the cursor does
            // not need to move.
            return nav.toString(nodeIndex);
        } catch (NavException e) {
            throw navError(e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    public String getId() {
        return getAttributeValue("id");
    }

    public String getName() {
        return getAttributeValue("name");
    }

    /**
     * Null when the node has no such attribute.
     */
    public String getAttributeValue(String name) {
        try {
            // The checked NavException is wrapped here so that getId and getName need no throws
            // clause.
            return attributeValue(name);
        } catch (NavException e) {
            throw navError(e);
        }
    }

    /**
     * Unlike getAttributeValue, this method and getModifiedLayer pass NavException on to the
     * caller.
     */
    public String getCreatedLayer() throws NavException {
        return attributeValue("createdLayer");
    }

    public String getModifiedLayer() throws NavException {
        return attributeValue("modifiedLayer");
    }

    String attributeValue(String name) throws NavException {
        VTDNav nav = entity.acquireEntityNav();
        try {
            // getAttrVal reads from whatever element the cursor is on, and another read may have
            // moved the shared cursor, so it is moved back first.
            recoverNode();
            int index = nav.getAttrVal(name);
            // getAttrVal returns -1 when the attribute is absent, which becomes null; an empty
            // attribute gives "".
            return index == -1 ? null : nav.toString(index);
        } finally {
            // Runs even when recoverNode throws, so the nav is released on every path.
            entity.releaseEntityNav();
        }
    }

    /**
     * The entity itself when the parent is the root, null for the root.
     */
    public GOTNode getParent() {
        VTDNav nav = entity.acquireEntityNav();
        try {
            recoverNode();
            // toElement(PARENT) is false at the root. node() gives back the entity object itself
            // when the parent is the root, so callers can compare it with ==.
            return nav.toElement(VTDNav.PARENT) ? node(nav.getCurrentIndex()) : null;
        } catch (NavException e) {
            throw navError(e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * The property of this node that has the name, or null.
     */
    public NodeProperty getProperty(String name) {
        // When several Property elements share the name, the first in document order wins; an
        // empty list gives null.
        List<NodeProperty> properties = selectPropertys(String.format("./Properties/Property[Name='%s']", name));
        return properties.isEmpty() ? null : properties.get(0);
    }

    /**
     * The elements that the XPath selects from this node; the root is the entity itself.
     */
    public List<GOTNode> selectNodes(String xpath) {
        List<GOTNode> nodes = new ArrayList<>();
        VTDNav nav = entity.acquireEntityNav();
        try {
            // The XPath is evaluated from the cursor, so a "./" path starts at this node.
            recoverNode();
            AutoPilot autoPilot = new AutoPilot(nav);
            autoPilot.selectXPath(xpath);
            // evalXPath returns -1 once there are no more matches, which ends the loop; no match
            // gives an empty list.
            for (int index = autoPilot.evalXPath(); index != -1; index = autoPilot.evalXPath()) {
                // node() maps the root's index back to the entity, so the entity is never
                // duplicated as a plain GOTNode.
                nodes.add(node(index));
            }
            return nodes;
        } catch (VTDException e) {
            // Both parse and evaluation errors of the XPath arrive here as VTDException and are
            // reported with the query text.
            throw new ERPException(ERPExceptionType.ERROR, String.format("XPath【%s】查询错误", xpath), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * The Property elements that the XPath selects from this node, each with its owner, the
     * element that holds its Properties.
     */
    public List<NodeProperty> selectPropertys(String xpath) {
        List<NodeProperty> properties = new ArrayList<>();
        for (GOTNode property : selectNodes(xpath)) {
            // Each Property sits under Properties under its owner, so two parent steps reach the
            // owner.
            properties.add(new NodeProperty(property, property.getParent().getParent()));
        }
        return properties;
    }

    public String asXML() {
        VTDNav nav = entity.acquireEntityNav();
        try {
            recoverNode();
            // getElementFragment packs the offset into the low 32 bits and the length into the
            // high 32. For example, offset 120 and length 45 arrive as (45L << 32) | 120, which
            // the casts and the shift read back as 120 and 45.
            long fragment = nav.getElementFragment();
            // The fragment's bytes are decoded as UTF-8, which takes the document to be UTF-8.
            return new String(nav.getXML().getBytes((int) fragment, (int) (fragment >> 32)), StandardCharsets.UTF_8);
        } catch (NavException e) {
            throw navError(e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    private GOTNode node(int index) {
        // For the root this returns the same EntityNode object, which GOTHelper.getPropertyPath
        // tests with ==.
        return index == ((GOTNode) entity).nodeIndex ? entity : new GOTNode(entity, index);
    }

    private ERPException navError(NavException e) {
        // The message names the token index rather than the id.
        return new ERPException(ERPExceptionType.ERROR, String.format("实体节点【%s】读取错误", nodeIndex), e);
    }
}
