/*
 * An empty implementation of GOTEntityLocator that declares no fields or methods.
 */
package dravedor.designer.core;

public class GOTEntityLocatorImpl implements GOTEntityLocator {
}
