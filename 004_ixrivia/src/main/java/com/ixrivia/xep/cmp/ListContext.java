/*
 * Collects the cells of a list two per row, label in column 0 and body in column 1, and turns them
 * into flow items. startRow, startCell and endCell are called in document order, and endCell moves
 * the column from 0 to 1, then back to 0 while advancing the row. gen walks the rows and emits
 * forks to each cell, the cells' own flows under labels, and an epilog that syncs on both cell
 * ids.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Array;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attributed;

/**
 * List context: rows of label/body cells.
 */

public class ListContext extends Xattr {
	
	/**
	 * Optional per-row flows that gen places before the forks and after the epilog syncs.
	 */
	static class Row extends Xattr {
		Flow flow_prolog, flow_epilog;
		private final ListContext outer;
		Row (ListContext outer, Attributed a, Flow flow_prolog, Flow flow_epilog) {
			super(a);
			this.outer = outer;
			this.flow_prolog = flow_prolog;
			this.flow_epilog = flow_epilog;
		}
		Row (ListContext outer) {
			// Default row with empty attributes and no prolog or epilog, made by startCell when no
			// startRow came first.
			this (outer, AttList.empty, null, null);
		}
	}
	
	static class Cell extends Xattr {
		int[] pos;
		Flow flow;
		private String idtail;
		private final ListContext outer;
		Cell (ListContext outer, Attributed a, int row, int col) {
			super(a);
			this.outer = outer;
			pos = new int[2];
			// Position is read from the context's current irow and icol.
			pos[0] = outer.irow; pos[1] = outer.icol;
			idtail = ":"+pos[0]+":"+pos[1];
		}
		String id (String prefix, int idno) {
			// E.g. prefix list-cell, idno 7, and a cell at row 2 column 1 give list-cell:7:2:1.
			return prefix+":"+idno+idtail;
		}
	}
	
	Array rows = new Array();
	Array cells = new Array();
	private int irow = -1, icol = 0;
	final Session session;
	
	ListContext (Attributed a, Session session) {
		super(a);
		this.session = session;
		irow = icol = 0;
	}

	void startRow (Attributed a, Flow flow_prolog, Flow flow_epilog) {
		Row row = new Row(this, a, flow_prolog, flow_epilog);
		// Stored under the current row index, before any cell of that row.
		rows.put(irow, row);
	}
	
	void endRow () {};

	private void newRow () {
		cells.put(irow, new Cell[2]);
	}

	void startCell (Attributed a, Flow flow) {
		if (icol==0) {
			// The first cell of a row allocates its two-slot array.
			newRow();
			if (rows.get(irow)==null)
				rows.put(irow, new Row(this));
		}
		Cell cell = new Cell(this, a, irow, icol);
		cell.flow = flow;
		((Cell[])cells.get(irow))[ icol ] = cell;
	}

	void endCell () {
		if (icol==0)
			++icol;
		else {
			icol = 0; ++irow;
		}
	}
	
	/**
	 * Rows are counted from cells, and both slots of each row are read, so every row needs two
	 * cells; the list block's bno keeps labels distinct per list.
	 */
	void gen (Item.ListBlock lst, Flow flow) {
		int idno = lst.bno;
		for (int jrow=0; jrow != cells.length(); ++jrow) {
			Row row = (Row)rows.get(jrow);
			flow.append(Item.empty);
			if (row.flow_prolog != null)
				flow.append(row.flow_prolog);
			Cell[] crow = (Cell[])cells.get(jrow);
			for (int jcol=0; jcol != 2; ++jcol) {
				Cell cell = crow[jcol];
				flow.append(new Item.Fork(
					cell.id("list-cell", idno)));
			}
			flow.append(Item.filled);
			// The Jump targets the row epilog label emitted after the cell bodies.
			flow.append(new Item.Jump(
				"list-row-epilog:"+idno+":"+jrow));
			for (int jcol=0; jcol != 2; ++jcol) {
				Cell cell = crow[jcol];
				String list_cell_id = cell.id("list-cell", idno);
				flow
					.append(new Item.Label(list_cell_id))
					.append(cell.flow)
					.append(Item.filled)
					.append(new Item.Sync(list_cell_id))
					.append(Item.eofl);
			}
			flow.append(new Item.Label(
				"list-row-epilog:"+idno+":"+jrow));
			// One Sync per cell id, matching the Sync that ends each cell body.
			for (int jcol=0; jcol != 2; ++jcol) {
				Cell cell = crow[jcol];
				flow.append(new Item.Sync(cell.id("list-cell", idno)));
			}
			if (row.flow_epilog != null)
				flow.append(row.flow_epilog);
		}
	}
}
