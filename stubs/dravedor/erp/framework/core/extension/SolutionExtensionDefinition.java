/*
 * Stand-in for the maker's framework (no registry serves it): the extension of a solution, read
 * from Project/Extension/<solution>.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.List;

public class SolutionExtensionDefinition {

    private final File extensionModelDir;

    SolutionExtensionDefinition(File extensionModelDir) {
        this.extensionModelDir = extensionModelDir;
    }

    public List<byte[]> getEntityBytes(EntityType entityType) {
        return LayerDefination.readEntityBytes(extensionModelDir, entityType);
    }
}
