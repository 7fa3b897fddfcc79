/*
 * Stand-in for the maker's framework (no registry serves it): the solutions' extensions, one folder
 * each under Project/Extension, named after the solution.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

public class SolutionExtensionDefinitionManager {

    /**
     * Null for a solution without an extension.
     */
    public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
        File dir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Extension/" + solutionName);
        return dir.isDirectory() ? new SolutionExtensionDefinition(dir) : null;
    }
}
