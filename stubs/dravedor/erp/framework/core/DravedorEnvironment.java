/*
 * Stand-in for the maker's framework (no registry serves it): the server container of the
 * Dravedor directory, created and registered by the start.
 */
package dravedor.erp.framework.core;

import java.io.File;

public class DravedorEnvironment {

    private final File containerDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP");

    public File getContainerDir() {
        return containerDir;
    }
}
