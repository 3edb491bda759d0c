package com.ixrivia.util;

import java.util.Enumeration;

/**
 * This class implements a Java TLS (Thread Local Storage)
 * functionality. The multithreaded applications usually use
 * it to create thread local data. This class can also be
 * used in single-threaded application, but it does not do
 * anything useful in this case.

 **/

public class TLS {
  /**
   * This is thread-to-instance map that holds each thread
   * instance associated with certain thread.
   */
  private final Hashtable instab = new Hashtable();
  /**
   * This field holds the thread last time requested instance for.
   */
  private Thread thread = null;
  /**
   * This is thread local instance.
   */
  private TLSInstance instance = null;
  /**
   * This field holds the class to generate new instance for.
   */
  private Class insclass = null;

  /**
   * Create thread-local storage for instances of the given class.
   */
  public TLS(Class insclass ) {
    this.insclass = insclass;
  }

  /**
   * Get thread-local instance, or create it if necessary.
   * @return the thread-local TLSInstance object.
   */
  public synchronized TLSInstance instance()
      throws InstantiationException, IllegalAccessException {
    // The last thread and instance are cached, so repeated calls from one thread skip the table
    // lookup. Synchronization keeps the cache and the table consistent.
    if (thread != Thread.currentThread()) {
      thread = Thread.currentThread();
      instance = (TLSInstance)instab.get(thread);
      if (instance == null) {
        // insclass needs an accessible no-argument constructor and must implement TLSInstance.
        instance = (TLSInstance)insclass.newInstance();
        // Entries of finished threads are purged only when a new instance is created. They are
        // collected first, so the table is not changed while its keys are enumerated.
        List dead = new List();
        for (Enumeration e = instab.keys(); e.hasMoreElements(); ) {
          Thread t = (Thread)e.nextElement();
          if (!t.isAlive())
            dead.cons(t);
        }
        for (Enumeration e = dead.elements(); e.hasMoreElements(); ){
          Thread t = (Thread)e.nextElement();
          instab.remove(t);
        }
        instab.put(thread, instance);
      }
    }
    return instance;
  }

  /**
   * Reset thread-local instance data storage for the current thread.
   */
  public synchronized void release() {
    // This clears and drops this thread's instance. The cache reset makes the next instance() call
    // create a fresh one.
    instance = (TLSInstance)instab.remove(Thread.currentThread());
    if (instance != null)
      instance.clear();
    instance = null;
    thread = null;
  }
}
