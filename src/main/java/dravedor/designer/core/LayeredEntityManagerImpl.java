/*
 * An empty implementation of LayeredEntityManager that declares no fields or methods.
 */
package dravedor.designer.core;

public class LayeredEntityManagerImpl implements LayeredEntityManager {
}
