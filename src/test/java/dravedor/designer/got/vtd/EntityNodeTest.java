/*
 * Exercises EntityNode against the Customer table model: parsing from a file, a string and UTF-8
 * bytes, the messages of a missing file and of broken XML, child lookup by id, cloning, and an
 * edit made through the entity modifier. The edit follows a fixed order: acquire the nav,
 * recoverNode, update a token, release the nav, then applyModifier.
 */
package dravedor.designer.got.vtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ximpleware.VTDNav;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EntityNodeTest {

    /**
     * The path is relative, so the tests need a working directory that contains example/Project.
     */
    private static final File CUSTOMER = new File("example/Project/Model/sys/got/Table/Customer.xml");

    @Test
    public void parsesAFileAStringAndBytes() {
        EntityNode entity = EntityNode.parse(CUSTOMER);
        assertEquals(EntityType.Table, entity.getEntityType());
        assertEquals("Customer", EntityNode.parse(entity.asXML()).getName());
        // Round trip: parsing the UTF-8 bytes of asXML must give back the same text.
        assertEquals(entity.asXML(), EntityNode.parse(entity.asXML().getBytes(StandardCharsets.UTF_8)).asXML());

        File missing = new File("missing.xml");
        // Each case is {input, expected message}. A null input stands for parsing the missing
        // file, and any other input is parsed as XML text; the file message embeds the absolute
        // path.
        String[][] cases = {{null, "读取实体XML文件错误：" + missing.getAbsolutePath()}, {"<Table", "解析实体XML错误：<Table"}};
        for (String[] c : cases) {
            try {
                if (c[0] == null) {
                    EntityNode.parse(missing);
                } else {
                    EntityNode.parse(c[0]);
                }
                // Reached only when nothing was thrown; the AssertionError from fail is not an
                // ERPException, so the catch below lets it through.
                fail(c[1]);
            } catch (ERPException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void findsChildrenClonesAndAppliesItsModifier() throws Exception {
        EntityNode entity = EntityNode.parse(CUSTOMER);
        assertEquals("status", entity.getChildNode("2").getName());
        // An unknown child id gives null rather than an exception.
        assertNull(entity.getChildNode("99"));
        assertEquals("Customer", entity.toElement().attributeValue("name"));
        // The copy is taken before the edit, so its name staying Customer shows that the edit does
        // not reach it.
        EntityNode copy = entity.clone();
        assertNotSame(entity, copy);

        assertFalse(entity.hasModify());
        VTDNav nav = entity.acquireEntityNav();
        entity.recoverNode();
        // The token's position comes from the name attribute of the nav acquired above.
        entity.getEntityModifier().updateToken(nav.getAttrVal("name"), "Client");
        entity.releaseEntityNav();
        entity.applyModifier();
        assertTrue(entity.hasModify());
        assertEquals("Client", entity.getName());
        assertEquals("Customer", copy.getName());

        // applyModifier swaps the document only once no other thread holds the nav.
        entity.acquireEntityNav();
        Thread apply = new Thread(() -> {
            try {
                entity.applyModifier();
            } catch (Exception e) {
                // An exception here ends only the worker thread; it does not fail the test.
                throw new IllegalStateException(e);
            }
        });
        apply.start();
        apply.join(1000);
        // After a one-second wait the thread is still running, so applyModifier is blocked while
        // this thread holds the nav.
        assertTrue(apply.isAlive());
        entity.releaseEntityNav();
        // Releasing the nav lets applyModifier finish; this join has no timeout, so it waits until
        // the worker ends.
        apply.join();
    }
}
