/*
 * Stand-in for the maker's framework (no registry serves it): the chain of layers that
 * Project/Model/Layers.xml lists, <Layers><Layer name="sys" upper="obj"/>...</Layers>.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class LayerDefinationManager {

    private final Map<String, LayerDefination> layers = new HashMap<>();

    public LayerDefinationManager() {
        File modelDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Model");
        for (Element layer : FileUtils.readFileToDocument(new File(modelDir, "Layers.xml")).getRootElement()
                .elements("Layer")) {
            String name = layer.attributeValue("name");
            layers.put(name, new LayerDefination(new File(modelDir, name), layer.attributeValue("upper")));
        }
    }

    /**
     * Null for a layer that Layers.xml does not list.
     */
    public LayerDefination getLayer(String name) {
        return layers.get(name);
    }
}
