/*
 * An empty implementation of LayerAuthorizationManager that declares no fields or methods.
 */
package dravedor.designer.core;

public class SourceBasedLayerAuthorizationManagerImpl implements LayerAuthorizationManager {
}
