/*
 * An empty implementation of LayerSourcePacker that declares no fields or methods.
 */
package dravedor.designer.core;

public class LayerSourcePackerImpl implements LayerSourcePacker {
}
