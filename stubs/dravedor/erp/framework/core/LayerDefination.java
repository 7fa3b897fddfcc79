/*
 * Stand-in for the maker's framework (no registry serves it): one layer of the model, read from
 * Project/Model/<layer>.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerDefination {

    private final File layerModelDir;
    private final String upperLayer;

    LayerDefination(File layerModelDir, String upperLayer) {
        this.layerModelDir = layerModelDir;
        this.upperLayer = upperLayer;
    }

    public File getLayerModelDir() {
        return layerModelDir;
    }

    /**
     * The next layer up the chain, blank for the last one.
     */
    public String getUpperLayer() {
        return upperLayer;
    }

    public List<byte[]> getEntityBytes(EntityType entityType) {
        return readEntityBytes(layerModelDir, entityType);
    }

    /**
     * The bytes of every got/<Type>/*.xml under a model folder, by file name; empty when there are
     * none. The solution, plugin and extension definitions read their folders the same way.
     */
    public static List<byte[]> readEntityBytes(File modelDir, EntityType entityType) {
        File[] files = new File(modelDir, "got/" + GOTDom4jUtils.getEntityTypeRelativePath(entityType))
                .listFiles((dir, name) -> name.endsWith(".xml"));
        List<byte[]> entityBytes = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    entityBytes.add(Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    throw new ERPException(String.format("读取实体文件错误：%s", file.getAbsolutePath()), e);
                }
            }
        }
        return entityBytes;
    }
}
