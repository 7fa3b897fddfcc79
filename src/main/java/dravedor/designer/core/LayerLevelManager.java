/*
 * Gives the integer level of a layer, looked up by its name.
 */
package dravedor.designer.core;

public interface LayerLevelManager {

    int getLayerLevel(String layer);
}
