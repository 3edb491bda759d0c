/*
 * Builds a grid of table cells from column, row and cell calls made in document order, then turns
 * that grid into layout items and sets each cell's horizontal position and width. Calls come in a
 * fixed order: column() for declared columns, then startRowgroup/endRowgroup around each header,
 * body or footer, with startRow/endRow and startCell/endCell inside, and gen() last. gen pads the
 * grid with fix(), emits forks, labels and sync items per row into the header, body or footer
 * flow, then measures cell content (auto layout only) and calls pin() to share out the width. The
 * cursors irow, icol and irgr and the flags new_row_started and ends_row carry state between the
 * building calls. pin is public and reruns fit only when the width changes or force is set.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Array;
import com.ixrivia.util.Matrix;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

import java.util.Enumeration;

/**
 * Collects the columns, rows and cells of a table,
 * computes the column widths and lays the table out into flows.
 */
public
class TableContext extends Xattr {

    // our modes......
    private static final short CELLS_ONLY = 0; // fo:table-cell
    /**
     * CELLS_ONLY is set by startRowgroup and means cells arrive without row elements, so only
     * starts-row and ends-row break rows; startRow switches to HAS_ROWS.
     */
    private static final short HAS_ROWS   = 1; // fo:table-row

    /**
     * Part codes kept in each Rowgroup; gen sends HEADER to tbl.header, BODY to a local flow and
     * FOOTER to tbl.footer, and throws InternalException for any other value.
     */
    public static final short HEADER = 0; // fo:table-header
    public static final short BODY   = 1; // fo:table-body
    public static final short FOOTER = 2; // fo:table-footer


    /**
     * Set by the constructor (0 when no width is given), rewritten by every fit call, and read by
     * an enclosing table's measure as this table's content width.
     */
    public int table_width;


    final Session session;

    /**
     * width is the final result of fit: width_fixed plus a share of the remaining width in
     * proportion to width_proportional. width_min, width_max and vol are filled by measure for
     * auto layout.
     */
    private static class Column extends Xattr {
        int     number;
        int     width;
        int     width_fixed;
        double  width_proportional;
        boolean auto;
        int     width_min;
        int     width_max;
        double  vol;

        private final TableContext context;

        private Column(TableContext context, Attributed attrs) {
            super(attrs);
            this.context = context;
            number = attrs.get(Attn.$column_number).count();
            // An auto proportional width counts as weight 1.0 here; pin later replaces it with the
            // measured vol.
            width_proportional =
                    (auto = attrs.get(Attn.$column_width_proportional) == Attr.auto)
                    ? 1.0 : attrs.get(Attn.$column_width_proportional).ratio();
            // Only absolute lengths are taken now; a ratio fixed width stays 0 until fit
            // multiplies it by the table width.
            width_fixed = attrs.get(Attn.$column_width_fixed) instanceof Attr.Length
                ? attrs.get(Attn.$column_width_fixed).length()
                : 0;
            DebugLogger.logger().debug("TableContext", "number=" + number + " width_proportional=" + width_proportional + " width_fixed=" + width_fixed);
        }

        Column(TableContext context) {
            this(context, AttList.empty);
        }

    }

    /**
     * row_height 0 means auto, and gen then emits no fixed-height washer for the row.
     */
    private static class Row extends Xattr {
        public    Item.Level level;
        int          row_height;
        boolean      auto, keep_together;
        private final TableContext context;

        Row(TableContext context, Attributed attrs) {
            super(attrs);
            this.context = context;
            level = new Item.Level();
            this.row_height = 0;
            this.keep_together = false;

            // The minimum block-progression-dimension wins; the optimum is used only when the
            // minimum resolves to 0.
            this.row_height = attrs.get(Attn.$block_progression_dimension_minimum).length_or_ratio(0);
            if( this.row_height == 0 )
                this.row_height =
                    attrs.get(Attn.$block_progression_dimension_optimum).length_or_ratio(0);
            this.auto = this.row_height == 0;
            // Any non-auto keep-together value, within column or page, makes the row unbreakable
            // in gen.
            this.keep_together = 
                attrs.get(Attn.$keep_together_within_column) != Attr.auto ||
                attrs.get(Attn.$keep_together_within_page) != Attr.auto;
        }

        /**
         * Placeholder built by fix for grid rows that had no row element: auto height and no
         * keep-together.
         */
        Row(TableContext context) {
            super(AttList.empty);
            this.context = context;
            level = new Item.Level();
            this.row_height = 0;
            this.keep_together = false;
            this.auto = true;
        }

    }

    private static class Rowgroup extends Xattr {
        int[] bounds;
        Flow  flow_prolog, flow_epilog;
        short part;

        private final TableContext context;

        Rowgroup(TableContext context,
                 Attributed attrs,
                 Flow flow_prolog,
                 Flow flow_epilog,
                 int start,
                 short part)
        {
            super(attrs);
            this.context = context;
            // bounds is a half-open range of grid rows: bounds[0] is the first row, bounds[1] is
            // set by endRowgroup to one past the last, and stays -1 until then.
            this.bounds = new int[]{ - 1, -1 };
            this.flow_prolog = flow_prolog;
            this.flow_epilog = flow_epilog;
            bounds[0] = start;
            this.part = part;
        }
    }

    /**
     * span holds first row, first column, last row and last column, all inclusive. The same Cell
     * is stored in every grid slot it covers, so loops find its origin by span[0]==jrow &&
     * span[1]==jcol and its last slot by span[2] and span[3].
     */
    private class Cell {
	int[]   span;
	int     width_min, width_max;
	int     extrawidth;
	int     n_columns_spanned, n_rows_spanned;
        boolean keep_together;
        String  idtail;
	Item.Frame outer, inner;
	Flow flow_prolog, flow_body, flow_epilog;

        /**
         * Filler cell made by fix: all spans are -1, so it never matches an origin or end test and
         * fit, measure and gen skip it.
         */
        Cell() {
            span = new int[4];
            this.span[3] = this.span[2] = this.span[1] = this.span[0] = -1;
            n_columns_spanned = n_rows_spanned = -1;
            keep_together = false;
	    outer = inner = null;
	    flow_prolog = flow_body = flow_epilog = null;
        }

        /**
         * Example: a cell at irow 2, icol 1 spanning 2 rows and 3 columns gets span {2, 1, 3, 3}
         * and idtail ":2:1". Span counts below 1 become 1.
         */
        Cell(Attributed attrs, int irow, int icol) {
            span = new int[4];
            this.span[0] = irow;
            this.span[1] = icol;
            this.idtail = ":" + span[0] + ":" + span[1];
            n_columns_spanned = attrs.get(Attn.$number_columns_spanned).count();
            n_rows_spanned = attrs.get(Attn.$number_rows_spanned).count();
            if( n_columns_spanned < 1 )
                n_columns_spanned = 1;
            if( n_rows_spanned < 1 )
                n_rows_spanned = 1;
            this.span[2] = this.span[0] + n_rows_spanned - 1;
            this.span[3] = this.span[1] + n_columns_spanned - 1;
            keep_together = attrs.get(Attn.$keep_together_within_page) != Attr.auto ||
                attrs.get(Attn.$keep_together_within_column) != Attr.auto;
	    outer = inner = null;
	    flow_prolog = flow_body = flow_epilog = null;
        }

        /**
         * Example: id("table-cell", 7) on a cell starting at row 2, column 1 yields
         * "table-cell:7:2:1", unique per cell within one table number.
         */
        String id(String prefix, int idno) {
            return prefix + ":" + idno + this.idtail;
        }
    }

    /**
     * cols and rows are indexed by zero-based column and grid row, rowgroups in the order they
     * were started, and cells holds one Array of Cell per grid row.
     */
    private Array cols, rows, rowgroups;
    private Matrix cells;
    private int gap;
    /**
     * irgr is the rowgroup being filled, irow the current grid row (-1 before the first rowgroup)
     * and icol the column of the latest cell.
     */
    private int irgr, irow, icol;
    private boolean auto, width_auto;
    private short mode;
    /**
     * Widest row seen so far, at least 1; grown by declared column numbers and by row lengths in
     * newRow, and fix pads every row to it.
     */
    private int max_row_length;
    /**
     * True while irow already points at a fresh row, so that back-to-back row ends such as endRow
     * followed by starts-row advance only once.
     */
    private boolean new_row_started;
    /**
     * An ends-row flag on a cell is held here until endCell, so the cell itself still lands in the
     * current row.
     */
    private boolean ends_row;

    TableContext(Attributed attrs, Session session) {
        super(attrs);
        this.cols = new Array();
        this.rows = new Array();
        this.rowgroups = new Array();
        this.cells = new Matrix();
        this.irgr = 0;
        this.irow = -1;
        this.icol = 0;
        this.mode = -1;
        this.max_row_length = 1;
        this.new_row_started = true;
        this.ends_row = false;

        this.session = session;
        table_width =
            Attr.dim_range(attrs,
                           Attn
                           .$inline_progression_dimension_minimum,
                           Attn
                           .$inline_progression_dimension_optimum,
                           Attn
                           .$inline_progression_dimension_maximum,
                           0);
        // dim_range returns Integer.MIN_VALUE when no width is given; the table then uses auto
        // layout with width 0 until fit computes one.
        width_auto = table_width == Integer.MIN_VALUE;
        if( this.width_auto ) {
            this.auto = true;
            this.table_width = 0;
        } else
            this.auto = attrs.get(Attn.$table_layout) == Attr.auto;
        // Half the gap goes before each cell's content and the whole gap is subtracted from its
        // width in fit; measure also adds it via extrawidth.
        this.gap =  attrs.get(Attn.$border_separation_inline_progression_direction).length() ;

    }

    /**
     * Columns are stored at number - 1, so a repeated column number replaces the earlier column.
     */
    void column(Attributed attrs) {
        Column col = new Column(this, attrs);
        cols.put(col.number - 1, col);
        if( col.number > max_row_length )
            max_row_length = col.number;
    }

    /**
     * The group starts after all rows built so far, and CELLS_ONLY holds until a row element
     * appears.
     */
    void startRowgroup(short part, Attributed attrs, Flow flow_prolog, Flow flow_epilog) {
        irow = cells.length();
        rowgroups.put(irgr,
                      new Rowgroup(this, attrs, flow_prolog, flow_epilog, irow, part));
        mode = CELLS_ONLY;
    }

    void endRowgroup(short part) {
        // In CELLS_ONLY mode the last implicit row is still open and must be closed before the
        // group's end bound is read.
        if( mode == CELLS_ONLY )
            newRow();
        ((Rowgroup)rowgroups.get(irgr)).bounds[1] = cells.length();
        irgr++;
    }

    /**
     * Records the finished row's length (0 if it got no cells) into max_row_length and advances
     * irow, but only once per started row.
     */
    private void newRow() {
        if( !new_row_started ) {
            Array crow = (Array)cells.get(irow);
            int lrl = crow == null ? 0 : crow.length();
            if (lrl > max_row_length)
                max_row_length = lrl;
            irow++;
            new_row_started = true;
        }
    }

    /**
     * The Row is stored at the current irow; clearing new_row_started lets the matching endRow
     * advance to the next row.
     */
    void startRow(Attributed attrs) {
        this.mode = HAS_ROWS;
        Row row = new Row(this, attrs);
        rows.put(irow, row);

        new_row_started = false;
    }

    void endRow() {
        newRow();
    }

    void startCell(Attributed attrs, Item.Frame outer, Item.Frame inner, 
                   Flow flow_prolog, Flow flow_body, Flow flow_epilog) {
        // starts-row and ends-row are only warned about inside a row element; both are still
        // applied below.
        if( mode == HAS_ROWS && 
            (attrs.get(Attn.$ends_row).bool() || attrs.get(Attn.$starts_row).bool()) )
            session.warning("(starts|ends)-row inside a row");
        if( attrs.get(Attn.$starts_row).bool() )
            newRow();
        if( attrs.get(Attn.$ends_row).bool() )
            ends_row = true;
        new_row_started = false;
        // column-number is one-based; the grid uses zero-based columns.
        icol = attrs.get(Attn.$column_number).count() - 1;
        // A cell whose origin or far corner slot is already taken is skipped whole; overlaps only
        // in its interior are warned about but overwritten.
        if( cells.get(irow, icol) != null ) {
            session.error("table cells overlap, skipping a cell");
            return;
        }
        Cell cell =  new Cell(attrs, irow, icol) ;
	cell.outer = outer;
	cell.inner = inner;
	cell.flow_prolog = flow_prolog;
	cell.flow_body = flow_body;
	cell.flow_epilog = flow_epilog;
        int nrow = irow + cell.n_rows_spanned;
        int ncol = icol + cell.n_columns_spanned;
	if( cells.get(nrow - 1, ncol - 1) != null ) {
            session.error("table cells overlap, skipping a cell");
            return;
        }
        // Example: a cell at row 0, column 1 spanning 2 rows and 2 columns fills slots (0,1),
        // (0,2), (1,1) and (1,2).
        for (int jrow = irow; jrow != nrow; ++jrow)
            for (int jcol = icol; jcol != ncol; ++jcol) {
                if( cells.get(jrow,jcol) != null )
                    session.warning("table cells overlap");
                cells.put(jrow, jcol, cell);
            }

        cell.width_min = inner.get(Attn.$inline_progression_dimension_minimum).length_or_ratio(0);
	// An unset maximum defaults to Integer.MAX_VALUE so that measure's clamp leaves max alone.
	cell.width_max = inner.get(Attn.$inline_progression_dimension_maximum).length_or_ratio(Integer.MAX_VALUE);

	// Borders, padding and the separation gap are added to the content widths in measure, so
	// column minimums cover the whole cell.
	cell.extrawidth = inner.get(Attn.$border_start_width_length).length_or_ratio(0) +
            inner.get(Attn.$border_end_width_length).length_or_ratio(0) +
            inner.get(Attn.$padding_start_length).length_or_ratio(0) +
            inner.get(Attn.$padding_end_length).length_or_ratio(0) +
            gap;
	// The inner frame's own width settings are dropped; fit sets the width on the outer frame
	// instead.
	inner.a.remove(Attn.$inline_progression_dimension_minimum);
	inner.a.remove(Attn.$inline_progression_dimension_optimum);
	inner.a.remove(Attn.$inline_progression_dimension_maximum);
    }

    void endCell() {
        if( this.ends_row ) {
            newRow();
            this.ends_row = false;
        }
    }


    /**
     * Makes the grid rectangular, cells.length() rows by max_row_length columns, so fit, measure
     * and gen can cast every slot without null checks.
     */
    private void fix() {
        int jrow, jcol;
        for (jrow = 0; jrow != cells.length(); ++jrow)
            if( rows.get(jrow) == null )
                rows.put(jrow, new Row(this));
        for (jcol = 0; jcol != max_row_length; ++jcol)
            if( cols.get(jcol) == null )
                cols.put(jcol, new Column(this));
        for (jrow = 0; jrow != cells.length(); ++jrow) {
            Array crow = (Array)cells.get(jrow);
            if( crow == null )
                cells.put(jrow, crow = new Array(max_row_length));
            for (jcol = 0; jcol != max_row_length; ++jcol)
                if( crow.get(jcol) == null )
                    crow.put(jcol, new Cell());
        }
    }

    /**
     * pin(width, false) does nothing when width already equals table_width, which is why gen
     * forces the first call.
     */
    public void pin(int width, boolean force) {
        if( force || width != table_width ) {
            if (auto) {
                for (int jcol = 0; jcol != cols.length(); ++jcol) {
                    Column col = (Column)cols.get(jcol);
                    // Auto columns start purely proportional, weighted by the vol from measure.
                    if( col.auto ) {
                        col.width_fixed = 0;
                        col.width_proportional = col.vol;
                    }
                }
                // refit until no auto column is clamped to its minimum or maximum
                boolean refit;
                // A clamped column gets proportional weight 0 and a width equal to its new fixed
                // value, so it is never clamped again. Each extra pass therefore fixes at least
                // one more auto column, and the loop ends. Clamping to the maximum happens only
                // when the table has no given width.
                do {
                    fit(width);
                    refit = false;
                    for (int jcol = 0; jcol != cols.length(); ++jcol) {
                        Column col = (Column)cols.get(jcol);
                        if( col.auto ) {
                            if( col.width < col.width_min ) {
                                col.width_fixed = col.width_min;
                                col.width_proportional = 0;
                                refit = true;
                            } else if( width_auto && col.width > col.width_max ) {
                                col.width_fixed = col.width_max;
                                col.width_proportional = 0;
                                refit = true;
                            }
                        }
                    }
                } while( refit );
            } else
                fit(width);
        }
    }

    private void fit(int width) {
        int jcol, jrow;
        int autowidth = width, realwidth = 0;
        double prop_sum = 0;

        // Ratio fixed widths are resolved against the width passed in. autowidth is what remains
        // for proportional columns and realwidth is the sum of fixed widths.
        for (jcol = 0; jcol != cols.length(); ++jcol) {
            Column col = (Column)cols.get(jcol);
            if( col.get(Attn.$column_width_fixed) instanceof Attr.Ratio )
                col.width_fixed =
                    (int)Math.round(width * col.get(Attn.$column_width_fixed).ratio());
            autowidth -= col.width_fixed;
            realwidth += col.width_fixed;
            prop_sum += col.width_proportional;
        }
        DebugLogger.logger().debug("TableContext", "prop_sum=" + prop_sum + " autowidth=" + autowidth + " realwidth=" + realwidth);
        // With no given table width, the table takes the full width when any column is
        // proportional and the sum of fixed widths otherwise.
        if( width_auto )
            table_width =
                prop_sum == 0
                ? realwidth
                : width;
        else if( prop_sum == 0 )
            if( realwidth <= width ) {
                for (jcol = 0; jcol != cols.length(); ++jcol) {
                    Column col = (Column)cols.get(jcol);
                    // If only fixed widths exist and they fit, each non-auto column without a
                    // proportion gets weight 1, so the leftover width is shared equally. Without
                    // such columns the table keeps its fixed sum, and fixed widths that overflow
                    // also give the fixed sum.
                    if( !col.auto && col.width_proportional == 0 )
                        prop_sum +=
                            (col.width_proportional =
                             1);
                }
                table_width =
                    prop_sum == 0
                    ? realwidth
                    : width;
            } else
                table_width = realwidth;

        else
            table_width = width;

        // Example: width 500, fixed 100 and 150, weights 1 and 3: autowidth 250, shares round to
        // 63 and 188, autotail is -1, and the last proportional column ends at 150 + 187, so
        // widths sum exactly to 500.
        int    autotail = autowidth;
        Column tailcol  = null;

        for (jcol = 0; jcol != cols.length(); ++jcol) {
            Column col = (Column)cols.get(jcol);
            col.width = col.width_fixed;
            if( col.width_proportional != 0 ) {
                int dw = (int)Math.round(autowidth * (col.width_proportional / prop_sum));
                col.width += dw;
                autotail -= dw;
                tailcol = col;
            }
        }
        if( tailcol != null ) {
            DebugLogger.logger().debug("TableContext", "autotail=" + autotail);
            tailcol.width += autotail;
        }
        // Only origin slots are placed, and cell frames get their position as overrides on the
        // outer frame.
        for (int irgr = 0; irgr != rowgroups.length(); ++irgr) {
            Rowgroup rowgroup = (Rowgroup)rowgroups.get(irgr);
            if( rowgroup == null )
                continue;
            for (jrow = rowgroup.bounds[0]; jrow != rowgroup.bounds[1]; ++jrow) {
                Array crow = (Array)cells.get(jrow);
                for (jcol = 0; jcol != crow.length(); ++jcol) {
                    Cell cell = (Cell)crow.get(jcol);
                    if( cell.span[0] != jrow || cell.span[1] != jcol )
                        continue;
                    // Example: gap 10, columns 100, 200 and 150, a cell at column 1 spanning 2:
                    // start_indent is 5 + 100 = 105 and content_width is 200 + 150 - 10 = 340.
                    int start_indent = gap / 2;
                    int content_width = 
                        ((Column)cols.get(cell.span[1])).width - gap;
                    if( cell.span[1] != 0 )
                        for (int kcol = 0; kcol != cell.span[1]; ++kcol)
                            start_indent +=
                                ((Column)cols
                                 .get(kcol))
                                .width
                                ;
                    if( cell.n_columns_spanned != 1 )
                        for (int kcol = cell.span[1] + 1; kcol != cell.span[1] + cell.n_columns_spanned; ++kcol)
                            content_width +=
                                ((Column)cols
                                 .get(kcol))
                                .width
                                ;
                    cell.outer.a.put(Attn.$start_indent, Attr.newLength(start_indent));
                    cell.outer.a.put(Attn.$inline_progression_dimension_optimum, Attr.newLength(content_width));
                }
            }
        }
    }


    /**
     * Runs only for auto layout. For each origin cell it derives a minimum width (the widest run
     * of inline items between phrase breaks, or the widest frame), a maximum width (the widest run
     * between line breaks) and a vol (the sum of height times width of inline items). These raise
     * the spanned columns' width_min and width_max and add to their vol.
     */
    private void measure() {
        if( !auto )
            return;
        int jcol, jrow;
        for (jrow = 0; jrow != cells.length(); ++jrow) {
            Array crow = (Array)cells.get(jrow);
            for (jcol = 0; jcol != crow.length(); ++jcol) {
                Cell cell = (Cell)crow.get(jcol);
		if( cell.span[0] != jrow || cell.span[1] != jcol )
		    continue;
		int content_width;
                int min = 0;
                int max = 0;
                double vol = 0;
                int curmin = 0;
                int curmax = 0;
                Enumeration eitem = cell.flow_body.elements();
		while( eitem.hasMoreElements() ) {
		    Item item = (Item)eitem.nextElement();
                    // curmin and curmax are the widths gathered since the last phrase break and
                    // line break; a break closes the run and starts a new one.
                    if (item.breaksPhrase()) {
                        if (curmin > min)
                            min = curmin;
                        curmin = 0;
                    }
                    if (item.breaksLine()) {
                        if (curmax > max)
                            max = curmax;
                        curmax = 0;
                    }
		    if( item instanceof Item.Inline ) {
			Item.Inline inl = (Item.Inline)item;
			inl.dimensions(0);
			curmin += inl.width;
			curmax += inl.width;
			vol += (double)(inl.ascender - inl.descender)*inl.width;
		    } else if( item instanceof Item.Frame ) {
			// A nested table contributes its computed table_width; any other frame contributes its
			// inline-progression-dimension range, defaulting to 0.
			if (item instanceof Item.Table)
			    content_width = ((Item.Table)item).context.table_width;
		        else
		            content_width = Attr
                                .length_range(item,
                                              Attn
                                               .$inline_progression_dimension_minimum,
                                              Attn
                                               .$inline_progression_dimension_optimum,
                                              Attn
                                               .$inline_progression_dimension_maximum,
                                              0);
			if( min < content_width )
			    min = content_width;
			if( max < content_width )
			    max = content_width;
		    }
                    if( curmin > min )
                        min = curmin;
                    if( curmax > max )
                        max = curmax;
                }
                // Example: min 280, max 500, extrawidth 21, two columns spanned: 301 and 521
                // divide with integer division to 150 and 260 for each spanned column.
                if( min < cell.width_min )
                    min = cell.width_min;
                if( max > cell.width_max )
                    max = cell.width_max;
                if( max < min )
                    max = min;
                min += cell.extrawidth;
                max += cell.extrawidth;
                vol /= cell.n_rows_spanned * cell.n_columns_spanned;
                min /= cell.n_columns_spanned;
                max /= cell.n_columns_spanned;
                for (int kcol = cell.span[1]; kcol <= cell.span[3]; ++kcol) {
                    Column col = (Column)cols.get(kcol);
                    if( col.width_min < min )
                        col.width_min = min;
                    if( col.width_max < max )
                        col.width_max = max;
                    col.vol += vol;
                }
            }
        }
        // vol is normalized to the square root of its ratio to the column average, so columns with
        // vol 100 and 400 (average 250) get weights of about 0.632 and 1.265. When every vol is 0
        // the raw values stay.
        double avgvol = 0;
        for (int icol = 0; icol != cols.length(); ++icol)
            avgvol += ((Column)cols.get(icol)).vol;
        if( avgvol == 0 || cols.length() == 0 )
            return;
        avgvol /= cols.length();
        for (int icol = 0; icol != cols.length(); ++icol) {
            Column col = (Column)cols.get(icol);
            col.vol = Math.sqrt(col.vol / avgvol);
        }
    }

    /**
     * Per row it emits an optional break before, forks for the cells starting here, an optional
     * fixed height, a jump to the row epilog label, keeps, each starting cell's labelled content
     * ending in a sync, then the epilog label, softsyncs and syncs for cells ending here, the
     * row's level and an optional break after.
     */
    void gen(Item.Table tbl, Flow flow) {
        int idno = tbl.bno;
        fix();
        flow.append(Item.empty);
        Flow body = new Flow();
        for (int irgr = 0; irgr != rowgroups.length(); ++irgr) {
            Rowgroup rowgroup = (Rowgroup)rowgroups.get(irgr);
            Flow group;
            boolean keep_after;
            boolean keep_inside;
            switch( rowgroup.part ) {
                case HEADER :
                    group = tbl.header;
                    break;
                case BODY :
                    group = body;
                    break;
                case FOOTER :
                    group = tbl.footer;
                    break;
                default:
                    throw
                        new InternalException("invalid table part: " + rowgroup.part
                                              );
            }
            if( rowgroup.flow_prolog != null )
                group.append(rowgroup.flow_prolog);
            for (int jrow = rowgroup.bounds[0]; jrow != rowgroup.bounds[1]; ++jrow) {
                Row row = (Row)rows.get(jrow);
                keep_inside = row.keep_together;
                keep_after = false;
                if( row.get(Attn.$break_before) != Attr.auto )
                    group.append(new Item.Break(row, "before"));
                group.append(Item.empty);
                Array crow = (Array)cells.get(jrow);
                // Forks are appended from the last column to the first.
                for (int jcol = crow.length() - 1; jcol != -1; --jcol) {
                    Cell cell = (Cell)crow.get(jcol);
                    if( cell.span[0] == jrow && cell.span[1] == jcol )
			group.append(new Item.Fork(cell.id("table-cell", idno)));
		    // Checked on every slot, so a keep-together cell reaching down from an earlier row
		    // also keeps this row together; one that continues below this row also suppresses the
		    // filler after it.
		    if( cell.keep_together ) {
                        keep_inside = true;
                        if( cell.span[2] != jrow )
                            keep_after = true;
                    }
		}
                if( !row.auto )
                    group.append(new Item.Washer.Display(row.row_height));
                if( !keep_inside )
                    group.append(Item.filled);
                // Jumps to the epilog label appended later in this row's sequence.
                group.append(new Item.Jump("table-row-epilog:"+idno+":"+jrow));
                if( row.get(Attn.$keep_with_previous_within_column) != Attr.auto ||
                    row.get(Attn.$keep_with_previous_within_page) != Attr.auto )
                    group.append(new Item.Keep(row));
                for (int jcol = 0; jcol != crow.length(); ++jcol) {
                    Cell cell = (Cell)crow.get(jcol);
		    if (cell.span[0] == jrow && cell.span[1] == jcol) {
			String table_cell_id = cell.id("table-cell", idno);
			// Each origin cell's sequence carries its id on the label and on two softsyncs and a
			// sync; the epilog part emits the matching softsyncs and sync with the same id.
			group.append(new Item.Label(table_cell_id))
			    .append(cell.flow_prolog)
			    .append(cell.flow_body)
			    .append(Item.filled)
                            .append(new Item.Softsync(table_cell_id))
                            .append(new Item.Softsync(table_cell_id))
			    .append(cell.flow_epilog)
			    .append(new Item.Sync(table_cell_id))
			    .append(Item.eofl);
			// The cell's inner frame is registered with the level of every row it spans.
			for (int krow = jrow; krow != jrow + cell.n_rows_spanned; ++krow)
			    ((Row)rows.get(krow)).level.register(cell.inner);
		    }
		}
                if( row.get(Attn.$keep_with_next_within_column) != Attr.auto ||
                    row.get(Attn.$keep_with_next_within_page) != Attr.auto )
                    group.append(new Item.Keep(row));
                group.append(new Item.Label("table-row-epilog:"+idno+":"+jrow));
                // Softsyncs are emitted only for cells whose last slot is in this row, twice over,
                // mirroring the two softsyncs inside the cell's own sequence.
                for (int jcol = 0; jcol != crow.length(); ++jcol) {
                    Cell cell = (Cell)crow.get(jcol);
                    if( cell.span[2] == jrow && cell.span[3] == jcol )
                        group.append(new Item.Softsync(cell.id("table-cell", idno)));
                }
		for (int jcol = 0; jcol != crow.length(); ++jcol) {
		    Cell cell = (Cell)crow.get(jcol);
		    if (cell.span[2] == jrow && cell.span[3] == jcol)
                        group.append(new Item.Softsync(cell.id("table-cell", idno)));
		}
		if( !keep_after )
		    group.append(Item.filled);
		for( int jcol = 0; jcol != crow.length(); ++jcol ) {
		    Cell cell = (Cell)crow.get(jcol);
		    if( cell.span[2] == jrow && cell.span[3] == jcol )
			group.append(new Item.Sync(cell.id("table-cell", idno)));
		}
		group.append(row.level);
		if( row.get(Attn.$break_after) != Attr.auto )
		    group.append(new Item.Break(row, "after"));
	    }
	    if( rowgroup.flow_epilog != null )
		group.append(rowgroup.flow_epilog);
	}
	// When the header is omitted at breaks it is placed inline once (unless the initial header is
	// omitted too) and tbl.header is replaced by an empty flow; otherwise tbl.header keeps the
	// built header.
	if( tbl.get(Attn.$table_omit_header_at_break).bool() ) {
	    if( !tbl.get(Attn.$table_omit_initial_header).bool() )
		flow.append(tbl.header);
	    tbl.header = new Flow();
	}
	flow.append(body);
	body = null;
	// The same holds for the footer, which is appended once after the body.
	if( tbl.get(Attn.$table_omit_footer_at_break).bool() ) {
	    flow.append(tbl.footer);
	    tbl.footer = new Flow();
	}
	// Widths are computed after the items exist, because fit writes start-indent and width onto
	// outer frames already in the flow; force is needed because table_width is unchanged.
	measure();
	pin(this.table_width, true);
    }
}
