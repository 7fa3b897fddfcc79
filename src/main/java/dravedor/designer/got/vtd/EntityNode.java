/*
 * Wraps a parsed VTD-XML document as the root node of an entity, pairing a single navigator cursor
 * with an XMLModifier bound to it. Reads go through acquireEntityNav and releaseEntityNav under a
 * reentrant lock, because the cursor position is shared state. Edits queue in the modifier;
 * applyModifier writes them out, reparses, rebinds the modifier and root index to the new
 * navigator and marks the entity modified. The parse factories build an instance from a file, a
 * string or bytes and wrap failures in ERPException.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public class EntityNode extends GOTNode {

    /**
     * 线程加锁
     * 在Vtd对象被修改后，需要给Vtd重新绑定
     */
    private VTDNav entityNav;

    /**
     * Bound to entityNav; whenever entityNav is replaced it has to be rebound, as applyModifier
     * does.
     */
    private XMLModifier modifier;

    /*
     * 是否对值进行了修改
     */
    private boolean modify = false;

    /**
     * Reentrant, so a thread already holding the cursor can call methods that acquire it again;
     * each acquire is matched by one release.
     */
    private ReentrantLock navLock = new ReentrantLock();

    /**
     * The root node is its own entity and sits at the document's root index.
     */
    public EntityNode(VTDNav entityNav) throws VTDException {
        this.entityNav = entityNav;
        this.modifier = new XMLModifier();
        this.modifier.bind(entityNav);
        this.setEntity(this);
        this.setNodeIndex(entityNav.getRootIndex());
    }

    /**
     * 读取实体文件
     */
    public static EntityNode parse(File entityFile) {
        try {
            return EntityNode.parse(FileUtils.readFileToByteArray(entityFile));
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("读取实体XML文件错误：%s", entityFile.getAbsolutePath()), e);
        }
    }

    public static EntityNode parse(String entityXml) {
        return EntityNode.parse(entityXml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解析Vtd
     */
    public static EntityNode parse(byte[] entityBytes) {
        try {
            VTDNav nav = VTDUtils.parseXML(entityBytes);
            return new EntityNode(nav);
        } catch (VTDException | IOException e) {
            throw new ERPException(ERPExceptionType.ERROR,
                    "解析实体XML错误：" + new String(entityBytes, StandardCharsets.UTF_8), e);
        }
    }

    /**
     * 获取实体Nav对象
     * 调用完成后，请调用releaseEntityNav方法释放锁以及占用的资源
     */
    public VTDNav acquireEntityNav() {
        return  acquireEntityNav(true);
    }

    /**
     * @param lock 是否加锁
     */
    VTDNav acquireEntityNav(boolean lock){
        if(lock){
            navLock.lock();
        }
        return this.entityNav;
    }

    /**
     * 释放VTDNav，释放资源，解锁
     */
    public void releaseEntityNav() {
        // The ownership check makes release a no-op for a thread that never took the lock, for
        // example after acquireEntityNav(false).
        if(navLock.isHeldByCurrentThread()){
            navLock.unlock();
        }
    }

    /**
     * Shares the instance monitor with the swap in applyModifier, so the modifier is never
     * returned while it is being reset and rebound.
     */
    synchronized XMLModifier getEntityModifier() {
        return this.modifier;
    }

    /**
     * 修改实体内容
     */
    public void applyModifier() throws VTDException, IOException {
        // The nav lock comes before the monitor, in the order of callers that fetch the modifier
        // while they hold the nav, so no holder of the cursor sees the swap.
        acquireEntityNav();
        try {
            synchronized (this) {
                // The queued edits are written out and parsed into a new navigator, whose root
                // index has to be read afresh.
                this.entityNav = this.modifier.outputAndReparse();
                this.setNodeIndex(entityNav.getRootIndex());
                // Reset clears the applied edits and bind points later edits at the new document.
                this.modifier.reset();
                this.modifier.bind(this.entityNav);
                // Once set, the flag stays true; nothing in this class clears it.
                this.modify = true;
            }
        } finally {
            releaseEntityNav();
        }
    }

    /**
     * 是否有改变
     */
    public boolean hasModify() {
        return this.modify;
    }

    public EntityType getEntityType() {
        // valueOf throws IllegalArgumentException when the root element name is not an EntityType
        // constant.
        return EntityType.valueOf(getNodeType());
    }

    public GOTNode getChildNode(String nodeId) {
        try {
            VTDNav entityNav = acquireEntityNav();
            recoverNode();
            // Searches the whole document for the first element with a matching id attribute. The
            // id is inserted into the XPath unescaped, so an id containing an apostrophe fails to
            // parse and surfaces as ERPException.
            if (!VTDUtils.toXPathElement(entityNav, String.format("//*[@id='%s']", nodeId))) {
                return null;
            }
            return new GOTNode(this, entityNav.getCurrentIndex());
        } catch (NavException | XPathParseException | XPathEvalException e) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("获取实体【id=%s】子节点【id=%s】错误", getId(), nodeId), e);
        } finally {
            // Runs on the null return too, so a miss never leaves the lock held.
            releaseEntityNav();
        }
    }

    @Override
    public EntityNode clone() {
        try {
            // The copy gets its own modifier and lock and starts with modify false.
            return new EntityNode(entityNav.cloneNav());
        } catch (VTDException e) {
            throw new ERPException("clone GOTEntity Error",e);
        }
    }

    public Element toElement(){
        // Converts the node by serializing it to XML text and parsing that into a dom4j element.
        return Dom4jUtils.parserElement(asXML());
    }
}
