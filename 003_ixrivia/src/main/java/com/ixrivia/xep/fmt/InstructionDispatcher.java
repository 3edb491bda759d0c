package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;

/**
 * An abstract dispatcher of printing instructions.
 * The interface describes methods that receive port items,
 * described by the classes {@link com.ixrivia.xep.cmp.Item Item},
 * and {@link com.ixrivia.xep.fmt.BPB BPB}, the base class of
 * the classes that represent high-level printing instructions,
 * and {@link com.ixrivia.xep.fmt.Line Line}.
*/
public interface InstructionDispatcher {

  /**
   * Which overload is chosen depends on the static type of the argument at the call site, not its
   * runtime class.
   */
  void process(Item.Text item);
  void process(Item.Leader item);
  void process(Item.Image item);
  void process(Item.Washer.Inline item);
  void process(Item.Filled item);
  void process(Item.Id item);
  void process(Item.Bookmark item);
  void process(Item.Pinpoint item);
  void process(Item.ChangeBarPoint item);
  void process(Line item);
  /**
   * Every region instruction, whether Inline, Anchor, Block, Frame, Table or ListItem, is
   * delivered here through BPB.pass.
   */
  void process(BPB item);

  void process(Cntl.Translate item); 
  void process(Cntl.Rotate item);
}
