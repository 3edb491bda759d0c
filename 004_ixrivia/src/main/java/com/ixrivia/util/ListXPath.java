package com.ixrivia.util;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class ListXPath {
    public static String listToXpath(List sexp) {
        StringBuffer xpath = new StringBuffer();

        for (Enumeration elems = sexp.elements(); elems.hasMoreElements();) {
            List element = (List)elems.nextElement();
            // car() gives the name and last() gives the position.
            xpath = xpath
                    .append("/*[").append(((Integer)element.last())).append("]")
                    .append("[name()='").append(((String)element.car())).append("']");
        }

        return xpath.toString();
    }

    public static List xpathToList(String xpath) {
        if (xpath == null)
            return null;
        List sexp = new List();
        StringTokenizer st = new StringTokenizer(xpath,"/");
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            // Takes the text from offset 2 up to the first ']' as the position, so
            // "*[2][name()='g']" gives "2" and name "g".
            String pos = path.substring(2,path.indexOf("]"));
            String name = path.substring(path.lastIndexOf("='")+2,path.lastIndexOf("']"));
            List node = new List().snoc(name).snoc(Integer.valueOf(pos));
            sexp.snoc(node);
        }
        return sexp;
    }
}
