import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the zip resource o.zipName into o.path on a background thread, fills placeholders in
 * the launch scripts and writes the license. state counts the zip entries handled, or is -1 on
 * failure with message holding the exception text.
 */
public class Install
{
	private static final boolean DEBUG=false;
	private Options o;
	private ClassLoader loader;
	private String oxygenConfigDir;
	private String[] oxygenExecutables;
	private String XEP_JAR="";
	public int state;
	public String message;

	public Install(Options o)
	{
		this.o=o;
		// Caches the Install class, found by name, in the static installClass.
		loader = (installClass==null?(installClass=class$("Install")):installClass).getClassLoader();
		this.state=0;
		this.message="";
	}

	//use unix chmod to change file permissions
	private void makeExec (String name)
	{
		try
		{
			Runtime.getRuntime().exec (new String[]{"chmod","+x",name});
		}
		catch (IOException e){}
	}

	//extract recourses from the jar archive
	public void start () //start extracting files in a separate thread
	{
		new Thread ()
		{
			public void run()
			{
				try
				{
					install();
					activate();
				}
				catch (Exception t)
				{
					state=-1;
					message=t.getMessage();
				}

			}
		}
		.start();
	}

	private InputStream resourceAsStream (String r)
	{
		// With no class loader, resources come from the system class loader.
		return (loader==null?ClassLoader.getSystemResourceAsStream(r):loader.getResourceAsStream(r));
	}

	/**
	 * os 0 skips .bat files. os 1 skips the plain unix scripts and the batch variant not matching
	 * msJvm.
	 */
	private boolean skip (String fn)
	{
		if (o.os==2)
			return false;
		if (o.os==1) //a file name for windows
		{
			// Whole entry names are compared, so only top-level entries match; "bin/xep" would
			// not.
			if (fn.equals("xep") || fn.equals("validate") || fn.equals ("x4u"))
				return true;
			if (o.msJvm)
			{
				if (fn.equals("xep.bat") || fn.equals("validate.bat"))
					return true;
			}
			else
			{
				if (fn.equals("xep-ms.bat")||fn.equals("validate-ms.bat"))
					return true;
			}
		}
		else if(o.os==0) //unix - skip batch files
		{
			return (fn.endsWith(".bat"));
		}
		return false;
	}

	/**
	 * Counts every entry the same way extract increments state, so a finished extract leaves state
	 * equal to this result.
	 */
	public int filesCount() throws IOException
	{
		ZipInputStream in=new ZipInputStream (resourceAsStream (o.zipName));
		int result=0;
		try
		{
			while (true)
			{
				if (in.getNextEntry()==null)
					return result; //retirn the number of the recourses in the archive
				result++;
			}
		}
		finally
		{
			in.close();
		}
	}

	public void extract (String zipName,String path) throws IOException
	{
		ZipInputStream in=new ZipInputStream (resourceAsStream (zipName));
		try
		{
			while (true)
			{
				ZipEntry z=in.getNextEntry();
				if (z==null) //files exhausted
					break;
				String fn=z.getName();
				// The last matching entry wins, e.g. "lib/xep.jar" gives "xep.jar". install() needs
				// this value for its script replacements.
				if (fn.lastIndexOf("xep")!=-1 && fn.endsWith(".jar"))
				{
					XEP_JAR = fn.substring(fn.lastIndexOf("/")+1); //get jar file name
				}
				File out=new File (path, fn);
				// Counted before the directory and skip checks so every entry advances progress.
				state++;
				if (z.isDirectory()) //if a directory - just mkdir
				{
					// mkdir creates one level only; parent directories must come as earlier entries.
					out.mkdir();
					continue;
				}
				message=fn;
				if (skip (fn)) //some of the files are skipped, depending on the operating system
					continue;
				FileOutputStream fs=new FileOutputStream (out);
				try
				{
					while (true)
					{
						byte[] b=new byte [1024];
						int len=in.read (b,0,1024);//read the file
						if (len==-1)
							break; //till eof
						fs.write (b,0,len);
					}
				}
				finally
				{
					fs.close();
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	private String template (String f) throws IOException
	{
		File file = new File (f);
		// The length is cast to int, and the bytes decode with the platform default charset.
		byte[] b=new byte [(int)file.length()];
		DataInputStream in=new DataInputStream (new FileInputStream (file)); //whole file as byte
		in.readFully (b);
		in.close();
		return new String (b); //and return as String
	}

	/**
	 * Replaces every occurrence. The search resumes after the inserted text, so a replacement
	 * containing r is not rescanned, e.g. replace("aXa","a","ab") gives "abXab".
	 */
	public String replace (String s,String r,String with)
	{
		int f=0;
		while (true)
		{
			int i=s.indexOf (r,f); //find from f
			if (i==-1)
				break;
			s=s.substring (0,i)+with+s.substring (i+r.length()); //compose seperate parts to a new string
			f=i+with.length(); // set 'from' position right after the inserted text
		}
		return s;
	}

	private void replaceInFile (String[][] replace,String file) throws IOException
	{
		String f=template(file); //get the String from file
		// Pairs apply in order; later keys see the output of earlier ones.
		for (int i=0;i!=replace.length;i++)
			f=replace (f,replace[i][0],replace[i][1]); //replace all the keyes occurances
		Writer out=new FileWriter (file); //and save it back to file
		out.write (f);
		out.close();
		return;
	}

	/**
	 * Renames an existing file to the first free backup name, e.g. xep.xml becomes xep.xml.old,
	 * then .old1, .old2.
	 */
	private void saveOrig (String s) throws IOException
	{
		File f=new File (s);
		if (!f.exists()) // if xep.xml or license.xml doesn't exist - leave
			return;
		int i=0;
		while (true)
		{ //find the file is doesn't exists yet
			File nf=new File (s+".old"+(i==0?"":i+""));
			i++;
			if (nf.exists()) //do while file exists
				continue;
			f.renameTo (nf); //and rename to the new .old file
			break;
		}
	}

	public void install() throws IOException
	{
		// Backups must precede extraction and activate(), which write these names.
		saveOrig (o.path+"xep.xml"); //rename old xep.xml license.xml files
		saveOrig (o.path+"license.xml");
		new File (o.path).mkdirs(); //make dir, if not exists
		extract (o.zipName,o.path); //extract
		// Drops the trailing separator that callers guarantee, e.g. "/opt/xep/" becomes
		// "/opt/xep".
		String home=o.path.substring (0,o.path.length()-1);
		if (o.os==1 && o.msJvm) // a user has Microsoft JVM on windows
		{
			// The -ms variants take the standard names; skip() did not extract the standard ones
			// for msJvm.
			new File (o.path+"validate-ms.bat").renameTo (new File (o.path+"validate.bat"));
			new File (o.path+"xep-ms.bat").renameTo (new File (o.path+"xep.bat"));
		}
		// XEP_JAR is set during extract, so this must follow it.
		String[][] replaceWith={
				{"XEP_JAR",XEP_JAR},
				{"%XEP_HOME%",home},
				{"%JAVA_HOME%",System.getProperty("java.home")}
		};

		//replace %XEP_HOME% to the actual xep location
		//bat and xep files are used to start RenderX XEP
		if (o.os==1) //we are on windows
		{
			replaceInFile (replaceWith,o.path+"xep.bat");
			replaceInFile (replaceWith,o.path+"validate.bat");
			replaceInFile (replaceWith,o.path+"x4u.bat");

		}
		else if (o.os==0) // unix or linux jvm
		{
			replaceInFile (replaceWith,o.path+"xep");
			replaceInFile (replaceWith,o.path+"validate");
			replaceInFile (replaceWith,o.path+"x4u");
			makeExec (o.path+"xep");
			makeExec (o.path+"validate");
			makeExec (o.path+"x4u");
		}
		else // other systems - all the scripts
		{
			replaceInFile (replaceWith,o.path+"xep");
			replaceInFile (replaceWith,o.path+"validate");
			replaceInFile (replaceWith,o.path+"xep.bat");
			replaceInFile (replaceWith,o.path+"x4u");
			replaceInFile (replaceWith,o.path+"validate.bat");
			replaceInFile (replaceWith,o.path+"xep-ms.bat");
			replaceInFile (replaceWith,o.path+"validate-ms.bat");
			replaceInFile (replaceWith,o.path+"x4u.bat");
		}
	}

	public void activate() throws IOException
	{
		byte[] b=new byte[1024];
		int len;
		len=-1;
		// Bytes come from an earlier readLicense; nothing is written when not activating.
		if (o.activate)
		{
			FileOutputStream f=new FileOutputStream (new File (o.path,"license.xml"));
			f.write (o.licenseFileContents);
			f.flush();
			f.close();
		}
	}

	static Class class$(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class installClass;
}
