package com.ixrivia.afplib;

import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Highlight colors of the output device, each a spot color name with the device's index for it.
 * Text and graphics in a registered spot color are written in the highlight color space; other
 * spot colors fall back to their alternate color.
 */
public class HighlightColorRegistry {
    /** colorant name to Integer index */
    private final HashMap indices = new HashMap();
    /** names registered since the last call of takeNewColors, in order */
    private final ArrayList newColors = new ArrayList();
    /** unregistered names already reported */
    private final HashSet reported = new HashSet();

    /**
     * Registers a colorant under a device index in 0..0xFFFF. A name registered again takes the
     * new index.
     */
    public void registerColor(Attr.Color.SpotColor color, int index, ErrorHandler logger)
            throws AFPInternalException {
        if (index < 0 || index > 0xFFFF) {
            throw new AFPInternalException("Highlight color index " + index + " for "
                    + color.colorant + " is out of range 0..65535");
        }
        Integer old = (Integer) indices.put(color.colorant, new Integer(index));
        if (old != null && old.intValue() != index) {
            logger.warning("Highlight color " + color.colorant + " re-indexed from #" + old + " to #" + index);
        }
        if (!newColors.contains(color.colorant)) {
            newColors.add(color.colorant);
        }
    }

    /**
     * @return the index of the colorant, or -1 if it is not registered.
     */
    public int getIndex(String colorant) {
        Integer index = (Integer) indices.get(colorant);
        return index == null ? -1 : index.intValue();
    }

    /**
     * Warns once per colorant that is used but not registered.
     */
    public void checkColor(Attr.Color.SpotColor color, ErrorHandler logger) {
        if (getIndex(color.colorant) < 0 && reported.add(color.colorant)) {
            logger.warning("Spot color " + color.colorant + " is not a registered highlight color; its alternate color is used");
        }
    }

    /**
     * @return the names registered since the last call, each once.
     */
    public String[] takeNewColors() {
        String[] names = (String[]) newColors.toArray(new String[newColors.size()]);
        newColors.clear();
        return names;
    }
}
