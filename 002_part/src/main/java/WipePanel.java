/*
 * A setup step that reports the target directory as existing, lets the user toggle whether its
 * contents should be wiped, and then moves back or on. The checkbox writes straight into the
 * shared options.wipe, so the choice carries into whichever panel comes next. Back and Install
 * each build a fresh FirstPanel or InstallPanel with the same options and hand it to
 * parent.addPanel.
 */
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class WipePanel extends JPanel implements ActionListener {
  Options options;
  JCheckBox wipe;
  Frame parent;

  WipePanel(Options options,Frame parent) {
    this.options = options;
    this.parent = parent;
    JLabel prompt = new JLabel("Directory " + options.path + " exists.");
    wipe = new JCheckBox("Wipe contents");
    // Starts from the stored choice, so returning to this panel keeps it.
    wipe.setSelected(options.wipe);
    wipe.setActionCommand("WIPE");
    wipe.addActionListener(this);
    JButton back = new JButton("Back");
    back.setActionCommand("BACK");
    back.addActionListener(this);
    JButton install = new JButton("Install");
    install.setActionCommand("INSTALL");
    install.addActionListener(this);

    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = c.NORTHWEST;
    c.weighty = 0.15;
    c.weightx = 1.0;
    c.fill = c.NONE;
    add(prompt,c);
    c.gridy = 1;
    add(wipe,c);

    JPanel  buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(1,2,5,5));
    buttonPanel.add(back);
    buttonPanel.add(install);
    c.gridy = 2;
    c.weighty = 0.7;
    c.anchor = c.SOUTHEAST;
    c.insets = new Insets(30,0,0,0);
    add(buttonPanel,c);

    // Install is the root pane's default button, so Enter proceeds with the install.
    parent.getRootPane().setDefaultButton(install);
  }

  public void actionPerformed(ActionEvent e) {
    String a = e.getActionCommand();
    if ( a.equals("WIPE") )
      options.wipe = wipe.isSelected();
    else if ( a.equals("BACK") ) {
      FirstPanel panel = new FirstPanel(options,parent);
      parent.addPanel(panel);
      return;
    }
    else if ( a.equals("INSTALL") ) {
      InstallPanel panel = new InstallPanel(options,parent);
      parent.addPanel(panel);
      return;
    }
  }
}
