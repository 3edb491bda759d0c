import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Main window: logo in grid row 0 and one swappable panel in row 1.
 */
public class Frame extends JFrame
{
	Options options;
	Logo logo;
	JPanel current;

	public Frame (Options o)
	{
		//basic setup
		super ("RenderX XEP setup");
		logo=new Logo ("<html><table width=500pt>"+
						"<tr><td>RenderX XEP "+o.VERSION+
						" setup. XEP converts "+
						" XSL  Formatting  Objects  documents  into Adobe PDF or PostScript format."+
						"</td></tr><tr><td align=left>&copy;&nbsp;RenderX Inc.</td></tr></table></html>");
		this.options=o;
		// The license dialog runs before any panel is built; any result but AGREE exits with
		// status 1.
		if (o.SHOW_LICENSE)
		{
			LicenseDialog l=new LicenseDialog (this,o);
			if (l.result!=l.AGREE)
				System.exit (1); // a user didn't accept RenderX license
		}
		current=null;
		Container contentPane=getContentPane();
		contentPane.setLayout (new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.insets=new Insets (30,20,0,20);
		c.anchor=GridBagConstraints.NORTHWEST;
		c.fill=c.NONE;
		contentPane.add (logo,c);
		FirstPanel f=new FirstPanel (o,this);
		addPanel (f); // add the first panel
		// pack() must come before getSize() so centering uses the real size. For example, a
		// 600x400 window on a 1024x768 screen goes to (212,184).
		pack();
		setDefaultCloseOperation (WindowConstants.EXIT_ON_CLOSE);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); // get screen size
		Dimension window = this.getSize(); // get window size
		this.setLocation((screen.width-window.width)/2,(screen.height-window.height)/2); // position window in the center of the screen
		show();
	}

	/**
	 * The new panel always goes in row 1 below the logo. The previous one is removed first so only
	 * one shows. validate() lays out the change.
	 */
	void addPanel (JPanel p)
	{	//switch panels - get rid of the current and add new one.
		if (current!=null)
			remove (current);
		GridBagConstraints c=new GridBagConstraints();
		c.gridy=1;
		c.insets=new Insets (20,20,20,20);
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.NORTH;
		c.weighty=1.0;
		c.weightx=1.0;
		getContentPane().add (p,c);
		p.requestFocus();
		current=p;
		repaint();
		validate();
	}
}
