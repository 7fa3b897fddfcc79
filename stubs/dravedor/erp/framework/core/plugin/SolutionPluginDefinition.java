/*
 * Stand-in for the maker's framework (no registry serves it): one plugin of a solution, read from
 * Project/Plugin/<plugin>, whose plugin.xml reads <Plugin solution="..." deploymentMode="Source"/>.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolutionPluginDefinition {

    private final File pluginModelDir;
    private final String solutionName;
    private final SolutionPluginDeploymentMode deploymentMode;

    SolutionPluginDefinition(File pluginModelDir) {
        this.pluginModelDir = pluginModelDir;
        Element plugin = FileUtils.readFileToDocument(new File(pluginModelDir, "plugin.xml")).getRootElement();
        this.solutionName = plugin.attributeValue("solution");
        this.deploymentMode = SolutionPluginDeploymentMode.valueOf(plugin.attributeValue("deploymentMode"));
    }

    public String getName() {
        return pluginModelDir.getName();
    }

    public String getSolutionName() {
        return solutionName;
    }

    public SolutionPluginDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    public File getPluginModelDir() {
        return pluginModelDir;
    }

    /**
     * The plugin's own entities: those whose id is in the plugin's namespace.
     */
    public List<byte[]> getEntityBytes(EntityType entityType) {
        return entityBytes(entityType, true);
    }

    /**
     * The plugin's copies of its solution's entities: every other entity in its folder.
     */
    public List<byte[]> getSolutionEntityBytes(EntityType entityType) {
        return entityBytes(entityType, false);
    }

    private List<byte[]> entityBytes(EntityType entityType, boolean own) {
        return LayerDefination.readEntityBytes(pluginModelDir, entityType).stream()
                .filter(entityByte -> own == getName().equals(namespace(entityByte)))
                .collect(Collectors.toList());
    }

    private static String namespace(byte[] entityByte) {
        try {
            String id = new SAXReader().read(new ByteArrayInputStream(entityByte)).getRootElement().attributeValue("id");
            return id.substring(0, Math.max(id.lastIndexOf('.'), 0));
        } catch (DocumentException e) {
            throw new ERPException("解析插件实体错误", e);
        }
    }
}
