/*
 * Stand-in for the maker's framework (no registry serves it): one solution, read from
 * Project/Solution/<solution>.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.List;

public class SolutionDefinition {

    private final File solutionModelDir;

    SolutionDefinition(File solutionModelDir) {
        this.solutionModelDir = solutionModelDir;
    }

    public String getSolutionName() {
        return solutionModelDir.getName();
    }

    public List<byte[]> getEntityBytes(EntityType entityType) {
        return LayerDefination.readEntityBytes(solutionModelDir, entityType);
    }
}
