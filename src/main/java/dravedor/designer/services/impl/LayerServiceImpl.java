/*
 * Answers each query by reading LayerChainContext's static volatile fields on every call, so it
 * sees the latest setCurrentLayerChain. All three values are null before the first
 * setCurrentLayerChain.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.services.LayerService;

public class LayerServiceImpl implements LayerService {

    @Override
    public String getCurrentLayer() {
        return LayerChainContext.getCurrentLayer();
    }

    @Override
    public String getCurrentSolutionName() {
        return LayerChainContext.getCurrentSolutionName();
    }

    @Override
    public String getCurrentSolutionPluginName() {
        return LayerChainContext.getCurrentSolutionPluginName();
    }
}
