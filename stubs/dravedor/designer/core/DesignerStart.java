/*
 * Stand-in for the host program that loads the designer (no registry serves it): registers the
 * framework's part and the designer's services for a Dravedor directory, loads the model of a
 * layer and prints what loaded.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefErrorItemVO;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DesignerStart {

    /**
     * Registers the host's services and the designer's, then sets the current layer chain.
     */
    public static void register(File dravedorDir, String layer, String solution, String plugin) {
        FrameworkEnvironment.setDravedorDir(dravedorDir);
        ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironment());
        ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManager());
        ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManager());
        ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());
        ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager());
        ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombiner());
        DesignerManager.registerObjects();
        LayerChainContext.setCurrentLayerChain(layer, solution, plugin);
    }

    /**
     * Arguments: the Dravedor directory, the layer (none shows the refusal of a model without a
     * layer), and where the layer needs them the solution and the plugin.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("usage: DesignerStart <dravedorDir> [layer [solution [plugin]]]");
            System.exit(2);
        }
        register(new File(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        try {
            gotManager.initialize();
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.out.println(cause.getMessage());
            }
            System.out.println("safe mode: " + gotManager.hasSafeMode());
            System.exit(1);
        }
        EntityType.stream().forEach(type -> System.out.println(type + ": " + gotManager.getEntityNodes(type).size()));
        System.out.println("safe mode: " + gotManager.hasSafeMode());
        Map<String, Object> errors = gotManager.getErrors();
        ((List<RefErrorItemVO>) errors.get("ref")).forEach(error -> System.out.println("ref: " + error.getMessage()));
        ((List<Map<String, String>>) errors.get("db")).forEach(error -> System.out.println("db: " + error.get("description")));
        ((Map<String, Map<String, String>>) errors.get("duplicateId")).forEach((entityId, inners) -> inners
                .forEach((innerId, message) -> System.out.println("duplicateId: " + entityId + " " + innerId + " " + message)));
        ((Map<EntityType, List<Map<String, String>>>) errors.get("misMatchSchema")).values().forEach(list -> list
                .forEach(error -> System.out.println("misMatchSchema: " + error.get("message"))));
    }
}
