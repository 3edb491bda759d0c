/*
 * Runs the text-mode installation. In trial mode it first asks the user to accept the license. It
 * then loops, asking for a writable install directory and, if activation is chosen, a readable
 * license file, until the user confirms the summary. Answers are written straight into the shared
 * Options. Install then runs in the background while this thread polls its progress. Any exception
 * ends the process with status 1.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Console-mode setup
 */
class Console {

  Options options;
  private boolean ask(String s, boolean yes_by_default) throws IOException {
    // The non-empty placeholder makes the loop prompt at least once. Any answer other than yes,
    // no, quit (in any case) or an empty line repeats the prompt.
    String ans="answer";
    String ans2=yes_by_default?"[YES]:":"[NO]:";

    DataInputStream in=new DataInputStream(System.in);
    while (!ans.equalsIgnoreCase("yes") &&
	   !ans.equalsIgnoreCase("no") &&
	   !ans.equalsIgnoreCase("quit") &&
	   !ans.equals("")) {
      System.out.print(s+" (YES/NO/QUIT) "+ans2);
      ans=in.readLine();
    }
    if (ans.equalsIgnoreCase("QUIT")) System.exit(1);
    if (ans.equalsIgnoreCase("YES")) return true;
    else if (ans.equals("")) return yes_by_default;
    return false;
  }

  /**
   * Prints the prompt with the default in brackets and reads one line. Empty input returns
   * default_ans, QUIT in any case exits with status 1, and anything else is returned as typed.
   */
  private String request(String s, String default_ans) throws IOException {
    System.out.print(s+" or (QUIT) ["+default_ans+"]:");
    String ans=new DataInputStream(System.in).readLine();
    if (ans.equals("")) return default_ans;
    if (ans.equalsIgnoreCase("QUIT")) System.exit(1);
    return ans;
  }

  Console(Options o) {
    this.options=o;

    System.out.print("\nThis program installs XEP "+o.VERSION+" Edition on your computer.\n\n");

    try {
      if (o.TRIAL_MODE)
	if (!ask("DO YOU AGREE TO THE TERMS OF THE LICENSE AGREEMENT?", true)) {
	  System.out.println("XEP Setup canceled");
	  System.exit(1);
	}

      while (true) {
        String prompt = "Specify XEP installation directory";
        String p;

        while (true)
	  {
	    p=request(prompt, o.path);
	    if (!o.path.endsWith(File.separator)) o.path += File.separator;
	    if (Options.validDir(p)) break;
	    prompt = "Cannot install XEP in the directory "+p+".\nSpecify XEP installation directory";
	  }
        // Stores the accepted directory with a trailing separator, so /opt/XEP becomes /opt/XEP/.
        o.path=p.endsWith(File.separator)?p:p+File.separator;

        if (ask("Do you want to activate XEP now?", o.activate))
          {
            prompt="Specify XEP license file location";
            while (true)
              {
                o.license=request(prompt, o.license);
                File f = new File(o.license);
                if (f.isFile() && f.canRead())
                  {
                    o.activate=true;
                    o.readLicense();
                    break;
                  }
                prompt = "Cannot read license from the file "+o.license+".\nSpecify XEP license file location";
              }
          }
        else o.activate=false;
	if (ask("I'm going to install XEP to the directory "+o.path+
                (o.activate?", read license from the file "+o.license:"")+
                ". Do you want to continue?",
                true)) break;
      }

      if (new File(o.path).exists() &&
	  !ask("Directory "+o.path+" exists. Do you still want to continue?", true)) {
	System.out.println("Examplesoft XEP installation has been interrupted.");
	System.exit(0);
      }

      Install d=new Install(o);
      int max=d.filesCount();
      int prev=0;

      System.out.println();
      d.start();

      System.out.print("Copying files ");

      // Polls the installer every 10 ms. A state of -1 means failure. Otherwise state is a
      // progress count, one dot is printed per change seen, and the loop ends when state equals
      // filesCount().
      while (prev!=max) {
	try {Thread.sleep(10);} catch (InterruptedException e) {}
	int i=d.state;
	if (i==-1) {
	  System.out.println("Installation failed.");
	  if (d.message!=null)
	    System.out.println("The problem source is: "+d.message);
	  System.exit(1);
	}
	if (i!=prev) System.out.print(".");
	prev=i;
      };
      System.out.println("\nInstallation successful.");
    } catch (Exception e) {
      System.out.println("Installation failed.");
      if (e.getMessage()!=null)
	System.out.println("The problem source is: "+e.getMessage());
      System.exit(1);
    }
  }
}
