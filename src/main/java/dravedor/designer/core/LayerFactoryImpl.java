package dravedor.designer.core;

/**
 * LayerFactory is implemented here with no fields or methods at all.
 */
public class LayerFactoryImpl implements LayerFactory {
}
