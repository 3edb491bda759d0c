package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

// NameTree is class that represents 'Named destinations' object in PDF.
public class NameTree extends PDFObject
{
	// a hashtable of Target objects.
	Hashtable names = new Hashtable ();

	// global sort buffer that is used to place all targets to nameTree
	NamedDestination[] sortbuffer = null;

	// subtrees if we need to split a targets table
	Subtree[] kids = null;

	/**
	 * Maximum number of names in a leaf node and maximum number of kids in an intermediate node.
	 */
	public final static int NODESIZE = 16;

	// construct an instance of NameTree, where id is an IndirectObject
	NameTree (IndirectObject id)
	{
		super (id);
	}

	// implements PDFObject which is the container of Target
	static class NamedDestination extends PDFObject
	{
		String name;
		Target target;
		
		NamedDestination (IndirectObject id, String name, Target t)
		{
			super (id);
			this.name = name;
			this.target = t;
		}

		void writeBody (PDFOutputStream out)
		{
			// Zoom 0 in an /XYZ destination keeps the viewer's current zoom.
			out.print ("/D [" + target.page.toStringR ()
				   + " /XYZ "
				   + PDFOutputStream.pdf_float_coarse (target.x)
				   + " " + PDFOutputStream.pdf_float_coarse (target.y)
				   + " 0" + "]");
		}

		void writeSubObjects (PDFOutputStream out) { }

	}

	// if there are too many names, the table is split into subtrees
	class Subtree extends PDFObject
	{
		// position of first name in array
		int start = -1; 
		// position of last name in array
		int end = -1;
		Subtree[] kids = null;

		Subtree (IndirectObject id, int start, int end)
		{
			super (id);
			this.start = start;
			this.end = end;
		}

		void writeBody (PDFOutputStream out)
		{
			out.print ("/Limits [");
			// The limits are the first and last names of the range, so sortbuffer must already be
			// sorted.
			out.print_annotation (sortbuffer[start].name);
			out.print (" ");
			out.print_annotation (sortbuffer[end].name);
			out.println ("]");
			kids = enumerateKids (out, start, end); // pass through sublevel
		}

		void writeSubObjects (PDFOutputStream out)
		{
			if (kids != null)
			{  // make a sublevel
				for (int i = 0; i < kids.length; i++)
					kids[i].write (out);
				kids = null;
			}
		}
	}

	// a Target is class to stores destination point constructed by X and Y values.
	static class Target
	{
		IndirectObject page;
		float x;
		float y;

		Target (IndirectObject page, float x, float y)
		{
			this.page = page;
			this.x = x;
			this.y = y;
		}

	}

	// Add a name to the Table
	public void addName (String id, IndirectObject page, float x, float y)
	{
		// The first registration of an id wins; later calls with the same id are ignored.
		if (!names.containsKey (id))
		{
			names.put (id, new Target (page, x, y));
		}
	}

	// Write a NameTree
	void writeBody (PDFOutputStream out)
	{
		sortbuffer = new NamedDestination[names.size ()];
		int i = 0;
		for (Enumeration e = names.keys ();
		     e.hasMoreElements (); )
		{
			String key = (String) e.nextElement ();

			// Destination object numbers are taken in hashtable order before sorting, so they need
			// not rise with the names.
			sortbuffer[i++] =
				new NamedDestination (new IndirectObject (out.lastObjectNumber++),
				                      key, (Target) names.get (key));
		}

		// find max
		String max = sortbuffer[0].name;
		for (i = 1; i < sortbuffer.length; i++)
		{
			String s = sortbuffer[i].name;
			if (max.compareTo (s) < 0)
				max = s;
		}
		// max must be the largest name in the range, since sortTargets picks its pivot among names
		// other than max.
		sortTargets (0, sortbuffer.length - 1, max);

		kids = enumerateKids (out, 0, sortbuffer.length - 1);
	}

	// writes the names or the kids of a node and returns the subtrees, if any
	private Subtree[] enumerateKids (PDFOutputStream out, int start, int end)
	{
		Subtree[] trees;
		int nkids;
		int kidsize;
		int lastpos;

		// A range of at most NODESIZE names becomes a leaf that lists names and destination
		// references directly.
		if (end - start < NODESIZE)
		{   // there are no dependencies now
			out.println ("/Names [");
			for (int i = start; i <= end; i++)
			{
				out.print_annotation (sortbuffer[i].name);
				out.println (" " + sortbuffer[i].getID ().toStringR ());
			}
			out.println ("]");
			return null;
		}
		// there have to be some dependencies

		// find the size of subtree
		for (kidsize = NODESIZE, nkids = (end - start + NODESIZE) / NODESIZE;
		     nkids > NODESIZE;
		     kidsize *= NODESIZE, nkids = (nkids + NODESIZE - 1) / NODESIZE);

		// new kids pointers 
		out.print ("/Kids [");
		// Example for 300 names: nkids starts at (299+16)/16 = 19, which exceeds 16, so kidsize
		// becomes 256 and nkids becomes 2, covering 0..255 and 256..299.
		trees = new Subtree[nkids];
		for (int i = 0; i < nkids; i++)
		{
			// The last kid may cover fewer than kidsize names.
			lastpos = start + kidsize - 1;
			if (lastpos > end)
				lastpos = end;
			// building new subtree
			trees[i] = new Subtree (new IndirectObject (out.lastObjectNumber++),
			                        start, lastpos);
			// moving to define next dependence
			start += kidsize;
			out.print (" " + trees[i].getID ().toStringR ());
		}
		out.println ("]");
		return trees;
	}

	void writeSubObjects (PDFOutputStream out)
	{
		if (kids != null)
		{
			for (int i = 0; i < kids.length; i++)
				kids[i].write (out);
			kids = null;
		}
		// Destinations are written after all subtree nodes, although their object numbers were
		// taken first.
		for (int i = 0; i < sortbuffer.length; i++)
			sortbuffer[i].write (out);
		sortbuffer = null;
	}

	// Sort the Targets
	private void sortTargets (int start, int end, String max)
	{
		String median = null;
		int first, last, i;

		if (start >= end)
			return;

		if (start == end - 1)
		{
			if (sortbuffer[start].name.compareTo (sortbuffer[end].name) > 0)
			{
				NamedDestination tmp = sortbuffer[start];
				sortbuffer[start] = sortbuffer[end];
				sortbuffer[end] = tmp;
			}
			return;
		}

		for (i = start; i <= end; i++)
		{
			median = sortbuffer[i].name;
			// A pivot different from max guarantees the forward scan stops at a name greater than
			// the pivot.
			if (!median.equals (max))
				break;
		}

		// Every name equals max, so the range is already in order.
		if (i > end)
			return;

		for (first = start, last = end;
		     first <= last;
		     first++, last--)
		{
			for (; sortbuffer[first].name.compareTo (median) <= 0; first++) ;
			for (; sortbuffer[last].name.compareTo (median) > 0; last--) ;
			if (first >= last)
				break;
			NamedDestination tmp = sortbuffer[first];
			sortbuffer[first] = sortbuffer[last];
			sortbuffer[last] = tmp;
		}
		// The left part holds names up to the pivot, so the pivot is its maximum; the right part
		// keeps the outer max.
		sortTargets (start, last, median);
		sortTargets (first, end, max);
	}
}
