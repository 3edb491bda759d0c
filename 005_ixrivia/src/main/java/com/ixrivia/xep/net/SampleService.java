package com.ixrivia.xep.net;

import com.ixrivia.util.Args;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.xep.Driver;
import com.ixrivia.xep.lib.ConfigurationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class SampleService {

    public static void main(String[] argv) throws IOException, InterruptedException, ConfigurationException {
        Args a = new Args(argv);
        Enumeration switches = a.switches.elements();
        while (switches.hasMoreElements()) {
            String sw = (String) switches.nextElement();
            if (sw.equals("debug")) Protocol.DEBUG = true;
        }
        Properties props = System.getProperties();
        Enumeration opts = a.options.keys();
        while (opts.hasMoreElements()) {
            String key = (String) opts.nextElement();
            String value = (String) a.options.get(key);
            if (!key.startsWith("com.ixrivia.xep.")) key = "com.ixrivia.xep." + key;
            props.put(key, value);
            Driver.setOption(key, value);
        }
        System.setProperties(props);
        MTServer.init();
        MTServer.setErrorHandler(new ErrorHandler() {
                public void info(String msg) { System.err.println(msg); }
                public void warning(String msg) { System.err.println("warning: "+msg); }
                public void error(String msg) { System.err.println("error: "+msg); }
                public void exception(String msg, Exception e) { System.err.println("exception: "+msg); }
            });
        int port;
        try {
            port = Integer.valueOf(System.getProperty("com.ixrivia.xep.net.port")).intValue();
        } catch (Exception e) {
            port = Protocol.PORT;
        }
        MTServer.launch(port);
        System.err.println("XEP: started");
        while (true) {
            Thread.yield();
            int avail = System.in.available();
            while (avail-- > 0) {
                int c = System.in.read();
                if (Character.toLowerCase((char) c) == 'q') {
                    System.err.println("XEP: shutting down");
                    MTServer.shutdown();
                    System.err.println("XEP: terminated");
                    return;
                }
            }
        }
    }
}
