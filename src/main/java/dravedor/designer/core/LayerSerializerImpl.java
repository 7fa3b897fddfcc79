/*
 * An empty implementation of LayerSerializer that declares no fields or methods.
 */
package dravedor.designer.core;

public class LayerSerializerImpl implements LayerSerializer {
}
