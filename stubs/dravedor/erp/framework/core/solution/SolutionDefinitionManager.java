/*
 * Stand-in for the maker's framework (no registry serves it): the solutions, one folder each under
 * Project/Solution, named after the solution.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SolutionDefinitionManager {

    private final File solutionsDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Solution");

    public boolean haveSolutions() {
        return !getSolutions().isEmpty();
    }

    public List<SolutionDefinition> getSolutions() {
        List<SolutionDefinition> solutions = new ArrayList<>();
        File[] dirs = solutionsDir.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                solutions.add(new SolutionDefinition(dir));
            }
        }
        return solutions;
    }

    /**
     * Null for a solution that has no folder.
     */
    public SolutionDefinition getSolution(String name) {
        File dir = new File(solutionsDir, name);
        return dir.isDirectory() ? new SolutionDefinition(dir) : null;
    }
}
