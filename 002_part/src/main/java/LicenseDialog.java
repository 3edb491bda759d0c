/*
 * Shows a modal license window whose accept button stays disabled until the text has been scrolled
 * near its end, and records the user's choice in result. The dialog is modal and is made visible
 * at the end of the constructor, so the constructor returns only once the window is closed. The
 * caller can therefore read result right after construction: it is AGREE only after the accept
 * button, and stays 0 after decline or any other close.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

class LicenseDialog extends JDialog
  implements ActionListener , AdjustmentListener {
  /**
   * Outcome read by the caller once the constructor returns; 0 means the license was not accepted.
   */
  int result=0;
  int AGREE=1;
  JScrollPane scroll;
  JButton accept = new JButton("Yes, I accept");

  LicenseDialog(JFrame parent,Options options) {
    super(parent,"RenderX license agreement",true);

    accept.setActionCommand("ACCEPT");
    accept.addActionListener(this);
    // Enabled later by adjustmentValueChanged once the scroll threshold is reached.
    accept.setEnabled(false);
    JButton decline = new JButton("No, I decline");
    decline.setActionCommand("DECLINE");
    decline.addActionListener(this);

    JTextComponent editorPane = new JTextArea();
    editorPane.setEditable(false);
    editorPane.setText(options.licenseText);

    scroll = new JScrollPane();
    scroll.getVerticalScrollBar().addAdjustmentListener(this);
    scroll.add(editorPane);
    scroll.setViewportView(editorPane);

    Container content = getContentPane();
    content.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(20,20,0,20);

    c.fill = c.BOTH;
    c.weightx = 1.0;
    c.weighty = 0.9;
    content.add(scroll,c);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(1,2,5,2));
    buttonPanel.add(decline);
    buttonPanel.add(accept);

    c.insets = new Insets(20,20,20,20);
    c.gridy = 1;
    c.weighty = 0.1;
    c.anchor = c.SOUTHEAST;
    c.fill = c.NONE;
    content.add(buttonPanel,c);

    // Pressing Enter declines rather than accepts.
    getRootPane().setDefaultButton(decline);

    setSize(600,400);
    Dimension dscreen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dlic = this.getSize();
    // Centres the 600x400 dialog; on a 1280x800 screen it lands at (340,200).
    setLocation((dscreen.width-dlic.width)/2,(dscreen.height-dlic.height)/2);
    setVisible(true);
  }

  public void actionPerformed(ActionEvent e) {
    String a = e.getActionCommand();
    if( a.equals("DECLINE") )
      dispose();
    else if( a.equals("ACCEPT") ) {
      result = AGREE;
      dispose();
    }
  }

  public void adjustmentValueChanged(AdjustmentEvent e) {
    // Worked example: with maximum 1000 and extent 300, accept is enabled once value reaches 650,
    // because the 50-unit slack avoids requiring the exact bottom.
    BoundedRangeModel model = scroll.getVerticalScrollBar().getModel();
    // the license may be accepted once it has been scrolled close to its end
    if(model.getValue() >= model.getMaximum()-model.getExtent()-50) {
      // The button is never disabled again, even if the user scrolls back up.
      accept.setEnabled(true);
    }
  }
}
