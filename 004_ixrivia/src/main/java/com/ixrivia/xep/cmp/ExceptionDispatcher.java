package com.ixrivia.xep.cmp;

/**
 * Receives the exception items (out-of-line objects, page-bound marks) of a flow; each item passes
 * itself to the overload for its own class.
 */
public interface ExceptionDispatcher {

    void process(Item.Exception item);
    void process(Item.Absolute item);
    void process(Item.Fixed item);
    void process(Item.Rotated item);
    void process(Item.Footnote item);
    void process(Item.FootnotesPending item);
    void process(Item.PageNumber item);
    void process(Item.PageKey item);
    void process(Item.Tag item);
    void process(Item.Id item);
    void process(Item.Key item);
    void process(Item.Endk item);
    void process(Item.Pinpoint item);
    void process(Item.ChangeBar item);
    void process(Item.Keep item);
    void process(Item.Break item);
    void process(Item.Remark item);
    void process(Item.Float item);
    void process(Item.Clear item);

}
