/*
 * Shows the last screen of the graphical setup: a large "Installation successful" label and a
 * Finish button that closes the window and ends the program with status 0.
 */
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class FinishPanel extends JPanel implements ActionListener
{
	Frame parent;

	FinishPanel(Frame f)
	{
		this.parent=f;
		this.setLayout(new GridBagLayout());

		GridBagConstraints c=new GridBagConstraints();
		JLabel l=new JLabel("<html>Installation successful</html>");
		l.setFont (new Font (l.getFont().getName(),Font.PLAIN,20));
		c.fill=GridBagConstraints.NONE; //setup display
		c.anchor=GridBagConstraints.CENTER;
		c.insets=new Insets (0,0,0,0);
		c.weighty=1.0;
		c.weightx=1.0;
		add (l,c);

		JButton b=new JButton ("Finish");
		b.addActionListener (this);
		// The button goes on the row below the label, pinned to the lower right corner by the
		// southeast anchor.
		c.gridy=1;
		c.fill=GridBagConstraints.NONE;
		c.anchor=GridBagConstraints.SOUTHEAST;
		c.insets=new Insets (0,20,0,0);
		add (b,c);
		// As the root pane's default button, Finish is also pressed by Enter.
		f.getRootPane().setDefaultButton (b);
	}


	public void actionPerformed (ActionEvent e) //click the finish buton - just exit
	{
		parent.dispose();
		System.exit (0);
	}
}
