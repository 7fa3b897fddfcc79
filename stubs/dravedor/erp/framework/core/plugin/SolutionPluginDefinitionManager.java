/*
 * Stand-in for the maker's framework (no registry serves it): the plugins, one folder each under
 * Project/Plugin, named after the plugin.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SolutionPluginDefinitionManager {

    private final File pluginsDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Plugin");

    /**
     * The plugins of a solution; empty when it has none.
     */
    public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
        List<SolutionPluginDefinition> plugins = new ArrayList<>();
        File[] dirs = pluginsDir.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                SolutionPluginDefinition plugin = new SolutionPluginDefinition(dir);
                if (plugin.getSolutionName().equals(solutionName)) {
                    plugins.add(plugin);
                }
            }
        }
        return plugins;
    }

    /**
     * Null for a plugin that has no folder.
     */
    public SolutionPluginDefinition getSolutionPlugin(String name) {
        File dir = new File(pluginsDir, name);
        return new File(dir, "plugin.xml").isFile() ? new SolutionPluginDefinition(dir) : null;
    }
}
