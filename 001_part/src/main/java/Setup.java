/*
 * Program entry point. It creates Options, loads LICENSE-TRIAL.TXT from the class path into
 * licenseText in trial mode, then starts the GUI setup unless the first argument is -c. Options
 * must exist before readLicense runs, because readLicense writes into it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Setup {

  static Options options;

  static void readLicense() {
    try {
      ClassLoader cl=Setup.class.getClassLoader();
      InputStream license=(cl==null)?
	ClassLoader.getSystemResourceAsStream("LICENSE-TRIAL.TXT"):
	cl.getResourceAsStream("LICENSE-TRIAL.TXT");
      DataInputStream dis=new DataInputStream(license);

      options.licenseText="";
      // Rebuilds the text line by line, ending every line with \n regardless of the resource's own
      // line endings.
      for (String s=null; (s=dis.readLine())!=null; )
	options.licenseText=options.licenseText+s+"\n";
      dis.close();
    } catch (Exception e) {
      System.out.println("Corrupted setup archive");
      System.exit(1);
    }
  }

  public static void main(String[] argv) {
    options=new Options();

    if (options.TRIAL_MODE)
      readLicense();

    if (!(argv.length!=0 && argv[0].equals("-c"))) {

      System.out.println("Examplesoft XEP "+options.VERSION+" Edition Setup: starting GUI setup (use -c switch for console setup)");

      new Frame(options);
    } else {
      new Console(options);
    }
  }

}
