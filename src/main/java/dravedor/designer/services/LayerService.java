package dravedor.designer.services;

/**
 * The current layer chain, as services read it.
 */
public interface LayerService {

    String getCurrentLayer();

    String getCurrentSolutionName();

    String getCurrentSolutionPluginName();
}
