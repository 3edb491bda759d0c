package com.ixrivia.afplib;

import com.ixrivia.xep.gen.backends.H4AFP;

import java.io.IOException;

/**
 * Invoke Medium Map structured field written before the page.
 * The current medium map is kept in the global variable currentIMM; the IMM
 * field is written only when the requested map differs from it or when forced.
 */
public class InvokeMediumMap extends PageDecorator {
  private boolean force;
  /**
   * Shared by all instances, so the last map written carries across pages and documents until
   * initiate() resets it.
   */
  protected static String currentIMM;
  static {
    initiate();
  }
  public InvokeMediumMap(String aMedium, boolean force) {
    text=aMedium;
    this.force=force;
    placement=H4AFP.NOP_Placement.PLACEMENT_BEFORE_BPG;
  }

  void writeToAfp(H4AFP.NOP_Placement placement, AFP my_afp) throws IOException,AFPInternalException {
    // Writes only at the before-begin-page placement; calls for any other placement write nothing.
    if (placement==H4AFP.NOP_Placement.PLACEMENT_BEFORE_BPG)
      writeToAFP(my_afp);
  }
  public static void initiate() {  currentIMM="";}
  public  void writeToAFP(AFP writer)throws IOException,AFPInternalException
  {
  synchronized (currentIMM){
      // Unless forced, the IMM is skipped when the same map was the last one written.
      if (force||!currentIMM.equals(text)){
          currentIMM=text;
          writer.startAccumulation();

          //TODO needs to send with Twobyte ???
          writer.writeModcaSFNamed("IMM",text);
          writer.writeAccumulatedLength(1);
      }
  }
  }

}
