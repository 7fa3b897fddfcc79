package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;

/**
 * vtd-xml helpers.
 */
public class VTDUtils {

    public static VTDNav parseXML(byte[] xml) throws VTDException, IOException {
        VTDGen gen = new VTDGen();
        gen.setDoc(xml);
        gen.parse(false);
        return gen.getNav();
    }

    /**
     * Moves the cursor to the first element that the XPath selects; false when there is none.
     */
    public static boolean toXPathElement(VTDNav nav, String xpath)
            throws XPathParseException, XPathEvalException, NavException {
        AutoPilot autoPilot = new AutoPilot(nav);
        autoPilot.selectXPath(xpath);
        return autoPilot.evalXPath() != -1;
    }
}
