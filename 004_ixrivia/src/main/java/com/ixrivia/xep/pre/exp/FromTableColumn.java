/*
 * Implements from-table-column(). It finds the nearest enclosing table cell, then the table above
 * that cell, and reads the property from the table column registered under the cell's column
 * number. The lookup prefers a specified value, then an inherited one, then the default.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

// from-table-column(<expr>)
public class FromTableColumn extends PropertyValue {

    public FromTableColumn() {
    }

    public FromTableColumn(Attr arg) {
        super(arg);
    }

    protected String getName() {
        return "from-table-column";
    }

    protected Attr calculate(ParserContext pc, Attn key) throws ParserException {
        ParserContext cp = pc;
        // 40: element id of table-cell
        while (cp != null && cp.element.id != 40) {
            cp = cp.prev;
        }
        // Reaching the root without meeting a table cell means the function was used outside any
        // cell.
        if (cp == null) {
            throw new ParserException("from-table-column() is only meaningful inside a table cell");
        }
        // The table search starts above the cell, so the cell's own context is never taken for the
        // table.
        ParserContext tp = cp.prev;
        // 34: element id of table
        while (tp != null && tp.element.id != 34) {
            tp = tp.prev;
        }
        if (tp == null) {
            throw new ParserException("Bad table structure: table-cell outside table");
        }
        // If the lookup returns null, the property default is used instead of raising an error.
        ParserContext.TableColumn column = (ParserContext.TableColumn) tp.tableColumns.get(cp.columnNumber);
        if (column == null) {
            return key.defaultValue;
        }
        // A value specified on the column wins, then the column's inherited value, then the
        // property default.
        Attr attr = (Attr) column.context.specified.get(key);
        if (attr == null) {
            attr = (Attr) column.context.inherited.get(key);
        }
        if (attr == null) {
            attr = key.defaultValue;
        }
        return attr;
    }
}
