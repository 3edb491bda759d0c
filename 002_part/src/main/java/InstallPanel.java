/*
 * Runs the copy for the graphical setup and shows its progress. The bar's maximum is the archive's
 * entry count; a Swing Timer polls the Install object's state, which the background thread raises
 * once per entry or sets to -1 on failure, and at the maximum the panel swaps in FinishPanel.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

class InstallPanel extends JPanel implements ActionListener
{
	Logo logo;
	JProgressBar progress;
	Timer timer;
	Install install;
	int oldState=0;
	Frame parent;

	InstallPanel (Options o,Frame parent)
	{
		this.parent=parent;
		progress=new JProgressBar();
		this.setLayout (new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets (40,0,60,0);
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.anchor=c.CENTER;
		c.weightx=1.0;
		add (progress,c);
		install=new Install(o);
		progress.setMinimum(0);
		int m;
		try
		{
			// If the archive cannot be counted, the program exits with status 1 before the timer
			// or copy thread start.
			progress.setMaximum(m=install.filesCount());
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog (null,
								  "Installation failed. The problem source is: "+
								  e.getMessage(),
								  "Error",
								  JOptionPane.ERROR_MESSAGE);
			System.exit (1);
		}

		timer=new Timer (1,this);
		timer.start();
		// Closing the window is ignored while copying; EXIT_ON_CLOSE returns when the Finish panel
		// appears.
		parent.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
		install.start();
	}

	public void actionPerformed (ActionEvent e)
	{
		int s=install.state;
		if (s!=oldState) // when new file extracted from the arcive
		{
			if (s==-1) // an error extracting the file
			{
				JOptionPane.showMessageDialog (this,
										"Installation failed, The problem source is: "+
										install.message,
										"Error",
										JOptionPane.ERROR_MESSAGE);
				parent.dispose();
				System.exit (1);
			}

			// Adds only the change since the last tick, e.g. oldState 3 and state 7 advance the
			// bar by 4.
			progress.setValue (progress.getValue() + (s-oldState)); //move the progress bar
			oldState=s;
			if (s==progress.getMaximum()) //last file copied - switch to the Finish panel
			{
				timer.stop();
				FinishPanel f1 = new FinishPanel (parent);
				parent.setDefaultCloseOperation (WindowConstants.EXIT_ON_CLOSE);
				parent.addPanel (f1); //switch panel
			}
		}
	}
}
