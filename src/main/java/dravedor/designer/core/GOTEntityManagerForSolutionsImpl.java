/*
 * An empty implementation of GOTEntityManager that declares no fields or methods.
 */
package dravedor.designer.core;

public class GOTEntityManagerForSolutionsImpl implements GOTEntityManager {
}
