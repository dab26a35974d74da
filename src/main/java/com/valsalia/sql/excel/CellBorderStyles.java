/*
 * Reads the color and line style of each border side of a cell-format XML element into two
 * parallel arrays indexed like BorderIndex.BORDER_NAMES. Colors are resolved through the theme
 * font tables.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteUtils;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class CellBorderStyles {
    /**
     * Only the first BORDER_NAMES.length-2 border sides are read.
     */
    protected int[] colorIndexes = new int[BorderIndex.BORDER_NAMES.length-2];
    /**
     * Sized the same as colorIndexes, so index i of both arrays refers to the same side.
     */
    protected int[] styleIndexes = new int[colorIndexes.length];
    protected CellBorderStyles(XmlElement xf,FontTable[] themes){
        if(xf!=null){
            for(int i=0;i<colorIndexes.length;i++){
                // -1 marks a side, color or style that the element does not give. When xf is null
                // this loop never runs and every entry keeps the array default 0.
                styleIndexes[i]=colorIndexes[i]=-1;
                XmlElement side=XmlHelper.getChild(xf,BorderIndex.BORDER_NAMES[i]);
                if(side!=null){
                    XmlElement color=XmlHelper.getChild(side,"color");
                    if(color!=null){
                        colorIndexes[i]=XlsxElements.parseColor(color,themes);
                    }
                    String style=XmlHelper.getAttribute(side,"style");
                    if(style!=null){
                        // Holds the position of the style name in BorderStyles.STYLE_NAMES, or
                        // whatever ByteUtils.indexOf returns when the name is not listed.
                        styleIndexes[i]=ByteUtils.indexOf(BorderStyles.STYLE_NAMES,style);
                    }
                }
            }
        }
    }

}
