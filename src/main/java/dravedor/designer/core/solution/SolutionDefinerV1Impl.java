/*
 * An empty implementation of SolutionDefiner that declares no fields or methods.
 */
package dravedor.designer.core.solution;

public class SolutionDefinerV1Impl implements SolutionDefiner {
}
