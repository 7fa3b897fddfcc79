/*
 * An empty implementation of SolutionAuthorizationManager that declares no fields or methods.
 */
package dravedor.designer.core.solution;

public class SourceBasedSolutionAuthorizationManagerImpl implements SolutionAuthorizationManager {
}
