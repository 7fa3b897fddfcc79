/*
 * Stand-in for the maker's framework (no registry serves it): merges a plugin's copy of a solution
 * entity into the solution entity.
 */
package dravedor.erp.framework.core.solution;

import org.dom4j.Element;

public class SolutionEntityCombiner {

    /**
     * Adds, in place, each element with an id that only the plugin's copy has, under the same
     * parent as in the copy. The root attributes are left to the caller.
     */
    public void combineEntity(Element solutionEntity, Element pluginEntity) {
        combine(solutionEntity, solutionEntity, pluginEntity);
    }

    private void combine(Element solutionEntity, Element target, Element source) {
        for (Element child : source.elements()) {
            String id = child.attributeValue("id");
            if (id == null) {
                // A container without an id is matched by name, and made when only the copy has it.
                if (child.selectSingleNode(".//*[@id]") != null) {
                    Element counterpart = target.element(child.getName());
                    combine(solutionEntity, counterpart == null ? target.addElement(child.getName()) : counterpart, child);
                }
            } else {
                Element counterpart = (Element) solutionEntity.selectSingleNode(String.format(".//*[@id='%s']", id));
                if (counterpart == null) {
                    target.add(child.createCopy());
                } else {
                    combine(solutionEntity, counterpart, child);
                }
            }
        }
    }
}
