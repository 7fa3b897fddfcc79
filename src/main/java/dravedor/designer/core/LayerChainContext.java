package dravedor.designer.core;

/**
 * The layer that the designer works in, with its solution and plugin where the layer has them.
 * Plain static state: pool threads read it while the model loads and the database is checked.
 */
public class LayerChainContext {

    private static volatile String currentLayer;
    private static volatile String currentSolutionName;
    private static volatile String currentSolutionPluginName;

    public static String getCurrentLayer() {
        return currentLayer;
    }

    public static String getCurrentSolutionName() {
        return currentSolutionName;
    }

    public static String getCurrentSolutionPluginName() {
        return currentSolutionPluginName;
    }

    /**
     * 设置当前层、方案与插件（无则为null）
     */
    public static void setCurrentLayerChain(String layer, String solutionName, String solutionPluginName) {
        currentLayer = layer;
        currentSolutionName = solutionName;
        currentSolutionPluginName = solutionPluginName;
    }
}
