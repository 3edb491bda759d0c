/*
 * Collects the install directory and license file for the graphical setup and writes them into the
 * shared Options. The "Activate later" checkbox is the inverse of options.activate and enables or
 * disables the license field and its Browse button. Pressing Install stores the path with a
 * trailing separator, reads the license when activating, checks the directory, asks before reusing
 * an existing one, then swaps itself in the Frame for an InstallPanel that starts copying.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class FirstPanel extends JPanel implements ActionListener
{
	Options options;
	JTextField path,license;
	JButton install,browseLicense;
	JCheckBox activate;
	Frame parent;

	public FirstPanel(Options o,Frame parent)
	{
		this.options=o;
		this.parent=parent;
		// Inner bordered panel holding the fields in a grid: label on row 0, path and Browse on
		// row 1, license label on row 2, license and Browse on row 3, checkbox on row 4.
		JPanel p=new JPanel();
		p.setLayout (new GridBagLayout());
		p.setBorder (new EtchedBorder(EtchedBorder.LOWERED));
		JLabel lPath=new JLabel("Install XEP to the directory");
		JLabel lLicense=new JLabel("License file");
		path=new JTextField (o.path); // install directory
		install=new JButton ("Install");
		install.addActionListener (this); //click to start extraction
		install.setActionCommand("INSTALL");
		JButton browseExe=new JButton ("Browse...");
		browseExe.setActionCommand ("BROWSEXEP");
		browseExe.addActionListener (this); //click to show file chooser
		license=new JTextField (o.license);
		// License widgets start disabled when activation is off, matching the checkbox state set
		// just below.
		license.setEnabled (o.activate);
		browseLicense=new JButton ("Browse...");
		browseLicense.setActionCommand ("BROWSELICENSE");
		browseLicense.addActionListener (this);
		browseLicense.setEnabled (o.activate);
		activate=new JCheckBox ("Activate later");
		activate.setSelected (!o.activate); //activate now or activate later
		activate.setActionCommand ("ACTIVATE");
		activate.addActionListener (this);
		setLayout (new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints(); //grid bag to position panels;
		//Layout details
		c.insets=new Insets (10,20,0,20);
		c.anchor=c.WEST;
		p.add (lPath,c);

		c.insets=new Insets (10,20,0,10);
		c.gridy=1;
		c.gridwidth=GridBagConstraints.RELATIVE;
		// Weights 0.8 and 0.2 give the text field most of the spare width beside its Browse
		// button.
		c.weightx=.8;
		c.fill=GridBagConstraints.BOTH;
		p.add (path,c);

		c.insets=new Insets (10,0,0,20);
		c.gridx=1;
		c.gridwidth=GridBagConstraints.RELATIVE;
		c.weightx=.2;
		c.fill=GridBagConstraints.NONE;
		p.add (browseExe,c);

		c.insets=new Insets (30,20,0,20);
		c.gridy=2;
		c.gridx=0;
		c.fill=GridBagConstraints.NONE;
		p.add (lLicense,c);

		c.insets=new Insets (10,20,0,10);
		c.gridy=3;
		c.gridwidth=GridBagConstraints.RELATIVE;
		c.weightx=.8;
		c.fill=GridBagConstraints.BOTH;
		p.add (license,c);

		c.insets=new Insets (10,0,0,20);
		c.gridx=1;
		c.gridwidth=GridBagConstraints.RELATIVE;
		c.weightx=.2;
		c.fill=GridBagConstraints.NONE;
		p.add (browseLicense,c);

		c.insets=new Insets (10,16,10,20);
		c.gridx=0;
		c.gridy=4;
		c.weightx=1.0;
		c.gridwidth=GridBagConstraints.REMAINDER;
		p.add (activate,c);

		// The inner panel takes all extra space on top, and the Install button sits bottom right
		// beneath it.
		GridBagConstraints c1=new GridBagConstraints();
		c1.weighty=1.0;
		c1.anchor=c1.NORTHEAST;
		c1.fill=c1.BOTH;
		c1.gridwidth=c1.REMAINDER;
		c1.weightx=1.0;
		add (p,c1);

		c1.anchor=c1.SOUTHEAST;
		c1.insets=new Insets (30,0,0,0);
		c1.gridy=1;
		c1.fill=c1.NONE;
		add(install,c1);
		// Enter presses Install, since it is the root pane's default button.
		parent.getRootPane().setDefaultButton (install);
	}

	public void actionPerformed (ActionEvent e)
	{
		String ac=e.getActionCommand();
		if (ac.equals ("BROWSEXEP")) // show the directory chooser
		{
			// The chooser opens in the parent folder of whatever is typed in the field.
			JFileChooser fc=new JFileChooser (getParentDir (path.getText()));
			fc.setFileSelectionMode (fc.DIRECTORIES_ONLY);
			if (fc.showOpenDialog (this)==fc.APPROVE_OPTION)
				path.setText (fc.getSelectedFile().getAbsolutePath());
			return ;
		}
		if (ac.equals ("BROWSELICENSE"))
		{
			JFileChooser fc=new JFileChooser (getParentDir (license.getText()));
			fc.setFileSelectionMode (fc.FILES_AND_DIRECTORIES);
			if (fc.showOpenDialog (this)==fc.APPROVE_OPTION)
				license.setText (fc.getSelectedFile().getAbsolutePath());
			return ;
		}
		if (ac.equals ("ACTIVATE"))
		{
			browseLicense.setEnabled (!activate.isSelected());
			license.setEnabled (!activate.isSelected());
			// All three updates use the same negated checkbox state, so the widgets and
			// options.activate stay in step.
			options.activate=!activate.isSelected(); //activate later
			return ;
		}
		if (ac.equals ("INSTALL"))
		{
			// options.path is overwritten before validation, so after a failed check it holds the
			// rejected text with a separator appended.
			options.path=path.getText();
			if (!options.path.endsWith(File.separator))
				options.path=options.path+File.separator; //ensure the last char is (file) separator
			if (options.activate)
			{	//if license is chosen
				options.license=license.getText();
				try
				{
					// The license is read before the directory is checked, so a bad license file
					// is reported first and the directory is not tested.
					options.readLicense(); //read license
				}
				catch (IOException ex)
				{
					JOptionPane.showMessageDialog (this,
								  "Cannot read license from file "+
								 options.license+". Please specify a valid file or check \"Activate later\" option.",
								  "Error",
								  JOptionPane.ERROR_MESSAGE);
					return; // error message
				}
			}
			if (!options.validDir (options.path))
			{
				JOptionPane.showMessageDialog (this,
							  "Cannot install XEP to the directory "+
							  options.path+
							  ". Please specify a valid directory.",
							  "Error",
							  JOptionPane.ERROR_MESSAGE);
				return; // error message
			}
			if (new File (options.path).exists()) // if directory exists already
			{
				// Only an explicit No (return value 1) exits with status 0; Yes, or closing the
				// dialog, lets the install go on.
				if (JOptionPane.showConfirmDialog (this,
						  "<html>Directory<b> "+options.path+" </b>exists.<br>Do you still want to continue?</html>",
						  "RenderX XEP Setup. Warning",
						  JOptionPane.YES_NO_OPTION)==1) //asking about directory
					{
						JOptionPane.showMessageDialog (this,
													   "RenderX XEP installation has been interrupted.",
													   "RenderX XEP Setup. Information",
													   JOptionPane.INFORMATION_MESSAGE);
						System.exit (0);
					}
			}
			// The InstallPanel constructor starts copying at once, so options must be complete by
			// this point.
			InstallPanel f=new InstallPanel (options,parent);
			parent.addPanel (f); //switch to the second panel on the click install button
		}
	}

	//used for directory chooser, to let know what directory to display
	private static String getParentDir (String path)
	{
		// For "/opt/xep/" getParent gives "/opt", so the chooser starts one level above the named
		// entry; a bare name with no separator has no parent and yields null.
		return path.equals("")?"":new File (path).getParent(); //the parent of a name
	}
}
