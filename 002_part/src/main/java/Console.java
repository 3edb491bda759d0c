import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Console installer: asks for license agreement, install directory and optional activation, then
 * runs Install and polls its progress. Every refusal, QUIT or failure ends the JVM through
 * System.exit.
 */
class Console
{
	Options options;

	Console(Options o)
	{
		this.options=o;
		System.out.print ("\nThis program installs XEP "+o.VERSION+" Edition on your computer.\n\n");
		try
		{
			if (o.SHOW_LICENSE)
				if (!ask ("DO YOU AGREE TO THE TERMS OF THE LICENSE AGREEMENT?",true)) //ask a user to accept RenderX license
				{
					System.out.println ("XEP Setup canceled");
					System.exit (1);
				}
			// Repeats all questions until the user confirms the summary line.
			while (true)
			{
				String question="Specify XEP installation directory";
				String dir;
				while (true) //if directory is valid - break;
				{
					String q="Specify XEP installation directory";
					dir=request (question,o.path);
					// This only changes the default offered on a later pass; the chosen dir is
					// normalized below.
					if (!o.path.endsWith (File.separator)) //make sure - the default path ends with a file separator
						o.path=o.path+File.separator;
					if (!Options.validDir (dir)) // a user specified invalid install directory
					{
						question="Cannot install XEP in the directory "+dir+".\n"+q;
						continue;
					}
					break;
				}
				// For example "/opt/xep" becomes "/opt/xep/". Install builds file names by
				// appending to o.path.
				o.path=dir.endsWith (File.separator)?dir:dir+File.separator; //make sure - the XEP install path ends with a file separator
				if (ask ("Do you want to activate XEP now?",o.activate)) //ask if a user wants to activate XEP now
				{
					o.activate=true;
					question="Specify XEP license file location";
					while (true)
					{
						String q="Specify XEP license file location";
						o.license=request (question,o.license);
						File f=new File (o.license);
						if (!f.isFile() || !f.canRead())
						{
							question="Cannot read license from the file "+o.license+".\n"+q; //special message, if the license file is invalid
							continue;
						}
						break;
					}
					// An IOException from readLicense reaches the outer catch and ends the install
					// with status 1.
					o.readLicense();
				}
				else
					o.activate=false;
				if ( ask ("I'm going to install XEP to the directory "+
						  o.path+
							(o.activate?", read license from the file "+o.license:"")+
						". Do you want to continue?",true)) //ask to continue with the info given
					break;
			}
			if (new File (o.path).exists()) // if the given directory already exists, ask to continue.
				if (!ask ("Directory "+o.path+" exists. Do you still want to continue?",true))
				{
						System.out.println ("RenderX XEP installation has been interrupted.");
						System.exit (0);
				}
			Install in=new Install (o);
			// The loop below ends only when state equals this count. Install counts every zip
			// entry, including directories and skipped files.
			int fn=in.filesCount(); // get the files count: e.g. number of the steps to display
			int s=0;
			System.out.println();
			in.start(); //start extracting files
			System.out.print("Copying files ");
			while (s!=fn) //while not copied all the files - display a line "."
			{
				try
				{
					// Polls every 10 ms while extraction runs on Install's own thread.
					Thread.sleep(10);
				}
				catch (InterruptedException e){}
				int prev=s;
				// State may advance by several entries between polls; that still prints one dot.
				s=in.state;
				if (s==-1) // error extracting file
				{
					System.out.println ("Installation failed.");
					if (in.message!=null)
						System.out.println ("The problem source is: "+in.message);
					System.exit (1);
				}
				if (s!=prev) // show "." whenever the progress has changed
					System.out.print (".");
			}
			System.out.println ("\nInstallation successful."); //all files were copyed
		}
		catch (Exception e)
		{
			System.out.println ("Installation failed.");
			if (e.getMessage()!=null)
				System.out.println ("The problem source is: "+e.getMessage());
			System.exit (1);
		}
	}

	/**
	 * Accepts yes, no or quit in any case, or an empty line for the default; anything else repeats
	 * the question. The initial "answer" forces at least one prompt. QUIT exits with status 1.
	 */
	private boolean ask (String q,boolean defAnswer) throws IOException //simple console ask()
	{
		String ask="answer";
		String defStr=defAnswer?"[YES]:":"[NO]:"; //default answer
		DataInputStream in = new DataInputStream(System.in);
		while( !ask.equalsIgnoreCase("yes") &&
					!ask.equalsIgnoreCase("no") &&
					!ask.equalsIgnoreCase("quit")&&
					!ask.equals(""))
		{
			System.out.print (q+" (YES/NO/QUIT) "+defStr); //while user's answer is invalid - repeat quistion
			ask=in.readLine();
		}
		if (ask.equalsIgnoreCase ("QUIT"))
			System.exit (1);
		if (ask.equalsIgnoreCase ("YES"))
			return true;  //return true,if agrees
		else if (ask.equals (""))
			return defAnswer; // return default answer, if none is given
		else
			return false; // otherwise - return false
	}

	/**
	 * An empty line returns defValue. QUIT in any case exits with status 1. Any other text is
	 * returned unchecked; callers validate it.
	 */
	private String request (String q,String defValue) throws IOException //simple console request()
	{
		System.out.print (q+" or (QUIT) ["+defValue+"]:");
		DataInputStream in = new DataInputStream(System.in);
		String ans=in.readLine();
		if (ans.equals (""))
			return defValue;
		if (ans.equalsIgnoreCase ("QUIT"))
			System.exit (1);
		return ans;
	}
}
