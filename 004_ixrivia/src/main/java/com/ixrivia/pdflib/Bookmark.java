/*
 * Builds and writes a tree of PDF outline items. Each node keeps its direct children in bookmarks,
 * keyed by external id. addBookmark places a new item under the node whose external id equals its
 * parent id, searching down the tree, and addNext chains it after the previous sibling. first_id,
 * last_id and count describe a node's children and are written by writeBody, while writeSubObjects
 * and finish pass on to each child.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

abstract class Bookmark
extends PDFObject
{
    String label;
    int external_id;
    int ext_parent_id;
    IndirectObject parent_id;
    IndirectObject prev_id;
    IndirectObject next_id;
    IndirectObject first_id;
    IndirectObject last_id;
    int count;
    boolean open;
    Hashtable bookmarks;

    /* constructor*/
    Bookmark(IndirectObject id, String l, int eid, int pid, boolean expand)
    {
        super(id);
        label=l;
        external_id = eid;
        ext_parent_id = pid;
        parent_id = null;
        prev_id = null;
        next_id = null;
        first_id = null;
        last_id = null;
        count = 0;
        bookmarks = null;
        open = expand;
    }

    void setType(){}

    /**
     * Records b in this node's table. Only when b has no parent yet is it counted as a direct
     * child and considered for first and last, which go by lowest and highest object number rather
     * than by order of addition.
     */
    void addOutline(Bookmark b){
        bookmarks.put(new Integer(b.getExternalID()),b);
        if(b.getParentID()==null){
            if(first_id==null || first_id.num > b.getID().num){
                first_id = b.getID();
            }
            if(last_id==null || last_id.num < b.getID().num){
                last_id = b.getID();
            }
            count++;
        }
    }

    void writeBody(PDFOutputStream out)
    {
        // Called with this object's number before any string of the dictionary, such as the title,
        // is printed.
        out.generateCurrentKey(getID().num);
        writeBookmarkBody(out);
        out.print("/Title ");
        out.print_annotation(label);
        out.println("");
        // parent_id must be set beforehand; addBookmark sets it to the parent's object.
        out.println("/Parent "+parent_id.toStringR());
        if(next_id!=null){
            out.println("/Next "+next_id.toStringR());
        }
        if(prev_id!=null){
            out.println("/Prev "+prev_id.toStringR());
        }
        // A negative /Count marks a closed item: 3 children give /Count 3 when open and /Count -3
        // when closed.
        if(count != 0){
            out.println("/First "+first_id.toStringR());
            out.println("/Last "+last_id.toStringR());
            out.println("/Count "+((open)?"":"-")+count);
        }
    }

    abstract void writeBookmarkBody(PDFOutputStream out);

    void setOpen(boolean b){
        open = b;
    }

    int getExternalID(){
        return external_id;
    }

    int getExtParentID(){
        return ext_parent_id;
    }

    IndirectObject getParentID(){
        return parent_id;
    }

    IndirectObject getNextID(){
        return next_id;
    }

    IndirectObject getPrevID(){
        return prev_id;
    }

    IndirectObject getFirstID(){
        return first_id;
    }

    IndirectObject getLastID(){
        return last_id;
    }

    void setParentID(IndirectObject id){
        parent_id = id;
    }

    void setNextID(IndirectObject id){
        next_id = id;
    }

    void setPrevID(IndirectObject id){
        prev_id = id;
    }

    void setFirstID(IndirectObject id){
        first_id = id;
    }

    void setLastID(IndirectObject id){
        last_id = id;
    }

    void writeSubObjects(PDFOutputStream out)
    {
        if(bookmarks==null) return;
        for(Enumeration keys = bookmarks.keys(); keys.hasMoreElements();)
        {
            Bookmark b = (Bookmark)bookmarks.get(keys.nextElement());
            b.write(out);
        }
    }

    /**
     * Returns true once b has been placed somewhere in this subtree, and false when no node here
     * has b's parent id, leaving the caller to try elsewhere.
     */
    boolean addBookmark(Bookmark b){
        if(bookmarks==null)
        {
            bookmarks = new Hashtable();
        }
        // b belongs directly under this node: it becomes a child, updates first, last and count,
        // and is linked into the sibling chain.
        if(b.getExtParentID()==external_id)
        {
            if(first_id==null || first_id.num > b.getID().num)
            {
                first_id = b.getID();
            }
            if(last_id==null || last_id.num < b.getID().num)
            {
                last_id = b.getID();
            }
            count++;
            b.setParentID(obj_id);
            addNext(b);
            return true;
        }
        else
        {
            Bookmark bb = (Bookmark)bookmarks.get(new Integer(b.getExtParentID()));
            if(bb!=null)
            {
                bb.addBookmark(b);
                bookmarks.put(new Integer(bb.getExternalID()), bb);
                return true;
            }
            else
            {
                // The parent is not a direct child, so each child's subtree is tried in turn until
                // one accepts b.
                for(Enumeration keys = bookmarks.keys(); keys.hasMoreElements();)
                {
                    Bookmark bbb = (Bookmark)bookmarks.get(keys.nextElement());
                    if(bbb.addBookmark(b))
                    {
                        bookmarks.put(new Integer(bbb.getExternalID()), bbb);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Among children added this way, only the last one has no next, so the scan finds it whatever
     * order the Hashtable yields. Adding A, B, C: A has nothing before it; B is linked after A; C
     * then finds B, since A's next is already B.
     */
    void addNext(Bookmark b)
    {
        IndirectObject previd = null;
        Bookmark bb = null;
        Enumeration keys = bookmarks.keys();
        while(keys.hasMoreElements() && previd==null)
        {
            bb = (Bookmark)bookmarks.get(keys.nextElement());
            if(bb.getNextID()==null)
            {
                previd = bb.getID();
            }
        }
        if(previd!=null && bb!=null)
        {
            b.setPrevID(previd);
            bb.setNextID(b.getID());
            bookmarks.put(new Integer(bb.getExternalID()), bb);
        }
        bookmarks.put(new Integer(b.getExternalID()), b);
    }

    /**
     * Passes pages down to each child's finish.
     */
    void finish(Pages pages)
    {
        if(bookmarks==null) return;
        for(Enumeration keys = bookmarks.keys(); keys.hasMoreElements();)
        {
            Bookmark b = (Bookmark)bookmarks.get(keys.nextElement());
            b.finish(pages);
            bookmarks.put(new Integer(b.getExternalID()), b);
        }
    }
}
