/*
 * Builds the Swing setup window. In trial mode it shows LicenseDialog and exits unless the user
 * agrees. The content pane uses a GridBagLayout with the logo at the top and one swappable panel
 * below it, starting with FirstPanel. The panels receive this frame so they can call addPanel to
 * move to the next step.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * GUI frame for the XEP setup
 */
public class Frame extends JFrame {

  Options options;
  JPanel current;
  Logo logo;

  /**
   * Removes the panel currently shown, then places p in grid row 1 below the logo, stretched both
   * ways with 20-pixel margins. validate re-lays out the pane after the swap.
   */
  void addPanel(JPanel p) {
    if (current!=null)
      remove(current);
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.gridy=1;
    gbc.insets=new Insets(20,20,20,20);//top,left,bottom,right
    gbc.fill=gbc.BOTH;
    gbc.anchor=gbc.NORTH;
    gbc.weighty=1;
    gbc.weightx=1;
    getContentPane().add(p,gbc);
    p.requestFocus();
    current=p;
    repaint(); validate();
  }

  public Frame(Options o) {
    super("Examplesoft XEP setup");
    logo=new Logo("<html><table width=500pt>"+
			   "<tr><td>"+
			   "Examplesoft XEP "+o.VERSION+" setup. "+
                           "XEP converts "+
                           " XSL "+
                           " Formatting "+
                           " Objects "+
                           " documents  into Adobe PDF or PostScript format."+
			   "</td></tr>"+
			   "<tr><td align=left>&copy;&nbsp;Examplesoft Inc.</td></tr>"+
			   "</table></html>");
    this.options=o;
    if (o.TRIAL_MODE) {
      LicenseDialog ld=new LicenseDialog(this, o);
      if (ld.result!=ld.AGREE)
	System.exit(1);
    }
    current=null;
    Container cp=getContentPane();

    cp.setLayout(new GridBagLayout());
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.insets=new Insets(30,20,0,20);//top,left,bottom,right
    gbc.anchor=GridBagConstraints.NORTHWEST;
    gbc.fill=gbc.NONE;
    cp.add(logo, gbc);
    addPanel(new FirstPanel(o, this));
    pack();
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d2=getSize();
    // Centres the packed window. For example, a 600x400 window on a 1280x1024 screen is placed at
    // (340, 312).
    setLocation((d.width-d2.width)/2,(d.height-d2.height)/2);
    setVisible(true);
  }

}
