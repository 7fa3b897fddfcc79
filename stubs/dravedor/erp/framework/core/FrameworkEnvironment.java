/*
 * Stand-in for the maker's framework (no registry serves it): where the host keeps the Dravedor
 * directory that it was started on.
 */
package dravedor.erp.framework.core;

import java.io.File;

public class FrameworkEnvironment {

    private static volatile File dravedorDir;

    public static File getDravedorDir() {
        return dravedorDir;
    }

    /**
     * Set by the start before anything reads the Dravedor directory.
     */
    public static void setDravedorDir(File dir) {
        dravedorDir = dir;
    }
}
