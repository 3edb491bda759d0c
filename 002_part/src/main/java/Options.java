/*
 * Holds the installation settings shared by the setup screens: defaults for the archive name,
 * target path, license file name and flags. The constructor works these out from the platform's
 * file separator and the current user. readLicense loads the file named by license into
 * licenseFileContents, and validDir checks whether a target directory could be used.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Options {
  boolean SHOW_LICENSE = true;
  String licenseTxtFileName = "LICENSE-PERSONAL.TXT";
  String VERSION = "4.13 build 20081014"; 

  String zipName;
  String path;
  String license;
  final static int UNX=0;
  final static int WIN=1;
  final static int OTHER=2;
  int os;
  String username;
  boolean activate;
  boolean wipe;
  boolean msJvm;
  String licenseText = null; 
  byte[] licenseFileContents = null; 

  public Options() {
    zipName = "xepdistr.zip";
    activate = true;
    // A '/' separator counts as Unix-like and '\' as Windows; anything else falls to OTHER with a
    // relative path.
    os = File.separator.equals("/") ? UNX : 
         File.separator.equals("\\") ? WIN : OTHER;
    switch(os) {
      case UNX :
        // Root gets a system-wide path, other users a directory under their home.
        if(System.getProperty("user.name").equals("root") )
          path = "/usr/local/RenderX/XEP/";
        else
          path = System.getProperty("user.home") + "/XEP/"; //for other users
        break;
      case WIN : 
        path = "C:\\Program Files\\RenderX\\XEP\\"; break;
      case OTHER : 
        path = "XEP" + File.separator;
        break;
      default :
        throw new RuntimeException("cannot happen");
    }
    license = "license.xml";
    msJvm = System.getProperty("java.vendor").startsWith("Microsoft");
  }

  void readLicense() throws IOException {
    // license is a relative name, so it is resolved against the working directory.
    FileInputStream f = new FileInputStream(license);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    while(true) {
      int res = f.read(buf,0,buf.length);
      if(res == -1)break;
      out.write(buf,0,res);
    } 
    f.close();
    out.flush();
    out.close();
    licenseFileContents = out.toByteArray();
  }
/*
Directory name is valid if:
existing directory - only when it is writable;
nonexistent directory - when its nearest existing ancestor is valid;
no existing ancestor at all - false
 */
  static boolean validDir(String dname) {
    File f = new File(dname);
    if(f.exists()) {
      return f.isDirectory() && f.canWrite();
    } 
    String parent = f.getParent();
    // Example: for a/b/c where only a exists and is a writable directory, the checks recurse
    // through a/b to a and return true.
    return parent == null ? false : validDir(parent);
  }
}
