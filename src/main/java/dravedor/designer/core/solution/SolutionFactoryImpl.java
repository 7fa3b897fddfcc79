/*
 * An empty implementation of SolutionFactory that declares no fields or methods.
 */
package dravedor.designer.core.solution;

public class SolutionFactoryImpl implements SolutionFactory {
}
