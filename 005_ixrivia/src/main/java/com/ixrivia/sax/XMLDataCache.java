package com.ixrivia.sax;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.TLS;
import com.ixrivia.util.TLSInstance;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.xml.sax.SAXException;

/**
   Per-thread cache of XML data, keyed by path. Cached data is kept
   in memory and can be dumped into files on disk by
   <code>sync()</code>; the files so written are deleted by
   <code>clear()</code>.
*/

public class XMLDataCache extends TLSInstance {

    /**
     * The Class object is looked up once and kept in cachedClass. One TLS holder serves all
     * threads.
     */
    private static final TLS tls = new TLS(XMLDataCache.cachedClass == null? 
					   XMLDataCache.cachedClass = classForName("com.ixrivia.sax.XMLDataCache")
					   : XMLDataCache.cachedClass);
    
    private final Hashtable datatab = new Hashtable();
    private final List tempfiles = new List();
    /**
     * The counter is shared by the caches of all threads, so paths are unique across instances.
     * Prefix "tmp" gives tmp_0.xml, then tmp_1.xml.
     */
    private static int pno = 0;

    /**
       Retrieve the calling thread version of the cache. This function
       is synchronized, in accordance with TLS-pattern rules.
    */
    public static synchronized XMLDataCache cache() {
	try {
	    return (XMLDataCache)tls.instance();
	} catch (InstantiationException e) {
	    throw new RuntimeException("should not happen: " + e.toString());
	} catch (IllegalAccessException e) {
	    throw new RuntimeException("should not happen: " + e.toString());
	}
    }

    /** 
	Release the instance of the cache for the calling thread.
	This function is synchronized, in accordance with TLS-pattern
	rules.
    */
    public static synchronized void release() {
	tls.release();
    }

    /**
       Construct a unique disk file path starting with the
       specified prefix. Increase invocation counter of 
       <code>uniquePath()</code>. 
    * @param prefix The file path prefix
    * @return The full path
    */
    public String uniquePath(String prefix) {
	int n;
	synchronized (tls) {
	    n = pno++;
	}
	return new StringBuffer(prefix).append("_").append(Integer.toString(n)).append(".xml").toString();
    }

    /**
       Put some data into the cache under the specified path,
       which is its unique identifier.
    * @param path The unique identifier of the cached data
    * @param storage The data itself
    */
    public void put(String path, SAXStorage storage) {
	// An entry already stored under path is replaced.
	datatab.put(path, storage);
    }
    
    /**
       Get some data from cache by using its unique identifier.
    * @param path The identifier of the cached data
    */
    public SAXStorage get(String path) {
	// Null when nothing is stored under path.
	return (SAXStorage)datatab.get(path);
    }
    

    /**
       Write every cached entry whose path does not exist yet on disk
       into a file at that path, and remember the file for deletion.
    */
    public void sync() throws IOException, SAXException {
	for (Enumeration e = datatab.keys(); e.hasMoreElements(); ) {
	    final String path = (String)e.nextElement();
	    final File file = new File(path);
	    // Existing files are neither overwritten nor recorded, so clear() never deletes them.
	    // Repeated sync() calls skip entries already written.
	    if (!file.exists()) {
		SAXStorage storage = (SAXStorage)datatab.get(path);
		storage.setContentHandler(new Serializer(path));
		storage.play();
		// Recorded only after play() finishes without an exception.
		tempfiles.append(path);
	    }
	}
    }

    /**
       Clears the instance of cache for the calling thread
       and also deletes all the cached data that has
       been dumped into disk files.
    */
    public void clear() {
	// tempfiles is not emptied, so each later clear() tries the same deletions again. A failed
	// delete is ignored.
	datatab.clear();
	for (Enumeration e = tempfiles.elements(); e.hasMoreElements(); ) {
	    String path = (String)e.nextElement();
	    (new File(path)).delete();
	}
    }

    /**
       When the cache is garbage collected, clear and delete
       all the contents of the cache.
    */
    public void finalize() throws Throwable {
	super.finalize();
	clear();
    }

    // cached class object of XMLDataCache
    static Class cachedClass;

    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
