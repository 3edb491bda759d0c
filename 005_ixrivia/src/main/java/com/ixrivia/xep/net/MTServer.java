/*
 * Runs a multi-threaded server in which one accept thread hands each incoming socket to a new
 * MTServer thread that runs a Server on it. A static counter, guarded by the MTServer class lock,
 * tracks live connection threads; each thread decrements it and notifies waiters as it ends.
 * ServerThread polls a shutdown flag between short accept timeouts, then closes its listening
 * socket and waits for the counter to reach zero before setting finished. The shutdown method
 * blocks on that flag, so a full stop waits for every connection to complete.
 */
package com.ixrivia.xep.net;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.lib.ConfigurationException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

public class MTServer extends Thread
{
	private	Socket	client;
	private	 Server	server;

	private static ErrorHandler	eh = DefaultErrorHandler.eh;
	private static boolean	initialized = false;
	private static volatile boolean	shutdown;
	private static ServerThread	serverThread;
	private static volatile boolean	finished;
	/**
	 * Number of connection threads currently inside run; it is read and changed only while holding
	 * the MTServer class lock.
	 */
	private static volatile int	tno = 0;

	public static void setErrorHandler (ErrorHandler neweh)
	{
	    eh = neweh;
	}

	/**
	 * Server.init runs only on the first call; later calls do nothing.
	 */
	public static void init () throws ConfigurationException
	{
	    if (!initialized) {
		Server.init ();
		initialized = true;
	    }
	}

	private MTServer (Socket client) throws IOException
	{
	    this.client = client;
	    server = new Server (client);
	    server.setErrorHandler (eh);
	}

	/**
	 * The counter is raised on entry and lowered in finally, so ServerThread's wait for zero also
	 * covers connections that end with an exception.
	 */
	public void run ()
	{
	    synchronized (MTServer.class) {
		++tno;
	    }
	    try {
		server.run ();
	    } catch (Exception e) {
		eh.exception ("problem running server: ", e);
	    } finally {
		try {
		    client.close ();
		} catch (IOException e) {
		    eh.exception ("problem closing socket: ", e);
		}
		synchronized (MTServer.class) {
		    --tno;
		    MTServer.class.notifyAll ();
		}
	    }
	}

/*	ServerThread accepts connections and starts an MTServer thread for
 *	each of them. shutdown() sets the "shutdown" flag and waits until
 *	ServerThread has finished and all running connections are done.
 */
	public static void launch (int port)
	{
	    (serverThread = new ServerThread (port)).start ();
	}

	/**
	 * Requires launch to have run first, since serverThread is dereferenced; if the accept thread
	 * has already ended, this returns without waiting.
	 */
	public static void shutdown () throws InterruptedException
	{
	    if (serverThread.isAlive ()) {
		shutdown = true;
                synchronized (ServerThread.class) {
		    while (!finished) {
			ServerThread.class.wait ();
		    }
		}
	    }
	}

	private static class ServerThread extends Thread
	{
		private int	port;

	    ServerThread (int port)
	    {
		super ();
		this.port = port;
		shutdown = false;
		finished = false;
	    }

            public void run ()
            {
		ServerSocket	sc;
		try {
		    sc = new ServerSocket (port);
		    // The 10 ms timeout makes accept give up regularly with an InterruptedIOException,
		    // which gives the loop its chance to check the shutdown flag.
		    sc.setSoTimeout (10);
		    try {
			for (;;) {
			    try {
				Socket client = sc.accept ();
				MTServer s;
				try {
				    s = new MTServer (client);
				} catch (IOException ctor_err) {
				    client.close ();
				    throw ctor_err;
				}
				s.start ();
			    } catch (InterruptedIOException int_err) {
				    if (shutdown) {
					return;
				    }
			    } catch (IOException err) {
				eh.exception ("problem accepting connection: ", err);
			    }
			}
		    } finally {
			try {
			    sc.close ();
			} catch (IOException close_err) {
			    eh.exception ("problem closing server socket: ", close_err);
			}
			// After the listening socket closes, no new connections arrive, so waiting until tno
			// is zero means every running connection has finished.
			synchronized (MTServer.class) {
			    while (tno != 0) {
				MTServer.class.wait ();
			    }
			}
		    }
		} catch (Exception e) {
		    eh.exception ("problem processing request: ", e);
		} finally {
                    // Runs on every exit path, including failure to open the port, so a caller
                    // blocked in shutdown is always released.
                    synchronized (ServerThread.class) {
			finished = true;
			ServerThread.class.notify ();
		    }
		}
	    }
	}
}
