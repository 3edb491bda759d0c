/*
 * Declares one process overload for each flow item class, so that an implementation handles each
 * kind of item in a method of its own.
 */
package com.ixrivia.xep.cmp;

/**
 * Receives the items of a flow; each item passes itself to the overload for its own class.
 */
public interface ItemDispatcher {

    void process(Item.Block item);
    void process(Item.ListBlock item);
    /**
     * Item.Frame is a kind of Block, yet it has its own overload, so frames are handled apart from
     * plain blocks.
     */
    void process(Item.Frame item);
    void process(Item.Table item);
    void process(Item.Endb item);
    void process(Item.Endl item);
    void process(Item.Span item);
    /**
     * Item.Anchor is a kind of Span, yet it has its own overload, so anchors are handled apart
     * from plain spans.
     */
    void process(Item.Anchor item);
    void process(Item.Ends item);
    void process(Item.Text item);
    void process(Item.PageId item);
    void process(Item.Leader item);
    void process(Item.Image item);
    /**
     * Washer and Space each have an Inline and a Display class, and each of these gets its own
     * overload.
     */
    void process(Item.Washer.Inline item);
    void process(Item.Space.Inline item);
    void process(Item.Washer.Display item);
    void process(Item.Space.Display item);
    void process(Item.Exception item);
    void process(Item.Fork item);
    void process(Item.Jump item);
    void process(Item.Label item);
    void process(Item.Sync item);
    void process(Item.Softsync item);
    void process(Item.Empty item);
    void process(Item.Filled item);
    void process(Item.Eofl item);
    void process(Item.Wide item);
    void process(Item.Endw item);
    void process(Item.FootnotesAppended item);
    void process(Item.Level item);
    void process(Item.Bookmark item);

}
