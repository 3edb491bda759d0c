/*
 * Holds the settings shared by the GUI and console setup. The constructor detects the platform
 * from the path separator and picks a default install path and license file name. readLicense
 * loads the chosen license file's bytes, and validDir checks whether a directory can be used for
 * installation.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * XEP setup options
 */
public class Options {

  boolean TRIAL_MODE=true;
  String VERSION="4.3 build 20050505";
  String zipName="xepdistr.zip";

  String path;
  String license;

  static final int UNX=0, WIN=1, OTHER=2;
  int os;

  String username;

  boolean activate=true;
  boolean wipe;
  boolean msJvm;

  String licenseText=null;

  byte[] licenseFileContents=null;

  public Options() {
    os=File.separator.equals("/")?UNX:(File.separator.equals("\\")?WIN:OTHER);

    switch (os) {
    // On Unix-like systems root gets a system-wide default, while other users get a directory
    // under their home.
    case UNX:
      if (System.getProperty("user.name").equals("root"))
        path="/usr/local/Examplesoft/XEP/";
      else
        path=System.getProperty("user.home")+"/XEP/";
      break;
    case WIN:
      path="C:\\Program Files\\Examplesoft\\XEP\\";
      break;
    case OTHER:
      path="XEP"+File.separator;
      break;
    default:
      throw new RuntimeException("cannot happen");
    }

    license=TRIAL_MODE?"license-trial.xml":"license.xml";

    msJvm=System.getProperty("java.vendor").startsWith("Microsoft");
  }

  /**
   * Reads the whole file named by license in 1024-byte chunks into licenseFileContents, so license
   * must already hold the chosen path.
   */
  void readLicense() throws IOException {
    FileInputStream fis=new FileInputStream(license);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    byte[] buff=new byte[1024];
    int len;
    while (true) {
      len=fis.read(buff,0,buff.length);
      if (len==-1) break;
      baos.write(buff,0,len);
    }
    fis.close();
    baos.flush();
    baos.close();
    licenseFileContents=baos.toByteArray();
  }

  /**
   * An existing path must be a writable directory. Otherwise the check climbs to the nearest
   * existing ancestor; for example, /a/b/c is accepted if /a is a writable directory. A relative
   * name with no parent, such as XEP, yields false.
   */
  static boolean validDir(String path) {
    File f=new File(path);
    if (f.exists()) {
      return f.isDirectory() && f.canWrite();
    } else {
      String par=f.getParent();
      return (par!=null) && validDir(par);
    }
  }

}
