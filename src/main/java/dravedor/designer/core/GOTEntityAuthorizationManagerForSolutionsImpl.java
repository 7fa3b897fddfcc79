/*
 * An empty implementation of GOTEntityAuthorizationManager that declares no fields or methods.
 */
package dravedor.designer.core;

public class GOTEntityAuthorizationManagerForSolutionsImpl implements GOTEntityAuthorizationManager {
}
