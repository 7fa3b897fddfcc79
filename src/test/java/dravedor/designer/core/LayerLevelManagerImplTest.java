/*
 * Tests LayerLevelManager.getLayerLevel: the built-in layer codes map to fixed levels, while any
 * other layer's level is read from its Ids.xml when asked, so rewriting that file after
 * registration changes the answer or makes the call throw.
 */
package dravedor.designer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dravedor.designer.TestModel;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.junit.Test;

public class LayerLevelManagerImplTest {

    private static final String IDS = "Project/Model/cus/got/Ids.xml";

    @Test
    public void builtInLayersHaveFixedLevels() throws Exception {
        DesignerStart.register(TestModel.copy(), "sys", null, null);
        // The array index is the expected level, so sys is 0, app is 4 and ext is 6.
        String[] layers = {"sys", "obj", "iny", "ent", "app", "plg", "ext"};
        for (int level = 0; level < layers.length; level++) {
            assertEquals(level, ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layers[level]));
        }
    }

    @Test
    public void anyOtherLayerReadsItsIdsXml() throws Exception {
        File dir = TestModel.copy();
        DesignerStart.register(dir, "cus", null, null);
        LayerLevelManager levels = ObjectContainer.getInstance(LayerLevelManager.class);
        // The copied model's Ids.xml gives cus level 2.
        assertEquals(2, levels.getLayerLevel("cus"));

        // A multi-user file with two User entries raises the level of cus from 2 to 3.
        TestModel.write(dir, IDS, "<Ids type=\"multi-user\"><User name=\"a\"><Id type=\"Enum\" next=\"1030001\"/></User>"
                + "<User name=\"b\"><Id type=\"Enum\" next=\"1040001\"/></User></Ids>");
        assertEquals(3, levels.getLayerLevel("cus"));

        // A file typed single is refused with an ERPException instead of being given a level.
        TestModel.write(dir, IDS, "<Ids type=\"single\"><Id type=\"Enum\" next=\"1030001\"/></Ids>");
        try {
            levels.getLayerLevel("cus");
            fail();
        } catch (ERPException e) {
            assertEquals("Ids.xml文件的格式不正确", e.getMessage());
        }
    }
}
