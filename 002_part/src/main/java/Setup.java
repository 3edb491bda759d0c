/*
 * Entry point of the installer: it creates the shared Options, loads the bundled license text into
 * it, then starts console setup with -c or the GUI otherwise.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Setup {
  static Options options;

  static void readLicense() {
    try{
      ClassLoader cl = Setup.class.getClassLoader();
      InputStream in = (cl == null) ? 
         ClassLoader.getSystemResourceAsStream(options.licenseTxtFileName) :
         cl.getResourceAsStream(options.licenseTxtFileName);
      DataInputStream ds = new DataInputStream(in);
      String nl = "\n";
      options.licenseText = "";
      String nextLine;
      // Each line gets "\n" appended, so the text ends with a newline. A missing resource leaves
      // the stream null, the read fails, and setup exits with status 1.
      while ((nextLine = ds.readLine()) != null)  {
        options.licenseText += nextLine + nl;
      }
      ds.close();
    }catch(Exception e) { System.out.println("Corrupted setup archive");
                          System.exit(1); }
  }

  public static void main(String[] args) {
    options = new Options();
    if( options.SHOW_LICENSE ) 
      readLicense();
    if (args.length != 0 && args[0].equals("-c") )
      new Console(options);
    else {
      System.out.println("RenderX XEP "+options.VERSION+" Edition Setup: " +
                         "starting GUI setup (use -c switch for console setup)");
      new Frame(options);
    }
  } 
}
