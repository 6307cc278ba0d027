/*
 * Launches and stops an external web client by running the platform's start script on a single
 * background thread. getInstance hands out one shared object while the executor is static. start
 * does nothing when the executor is still running or the client directory is absent, and stop
 * shuts the executor down with interrupts.
 */
package com.peldatec.eve.webclient;

import com.dortevia.exec.ProcessExecutor;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WebClientServer
{
    /**
     * Relative to the working directory, so it resolves against wherever the JVM was started.
     */
    public static final String WEB_CLIENT_PATH = ".." + File.separator + ".." + File.separator + "webclient" + File.separator + "bin";
    
    private static final Logger LOGGER = FBLogger.getLogger(WebClientServer.class);

    private static WebClientServer instance;

    private static ExecutorService executor;
    
    private boolean started;

    private WebClientServer() {}

    public static WebClientServer getInstance()
    {
        if (instance == null)
        {
            instance = new WebClientServer();
        }
        return instance;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean webClientExists()
    {
        File client = new File(WEB_CLIENT_PATH);
        return client.exists();
    }

    public void start()
    {
        // Blocks a second launch; after stop the executor reports shutdown, so start can launch
        // again.
        if (executor != null && !executor.isShutdown()) return;

        if (!webClientExists()) return;
        
        // A name containing "win" picks start.bat, one containing "mac" picks mac_start.sh,
        // anything else linux_start.sh.
        String os = System.getProperty("os.name").toLowerCase();
        String webClientDir = WEB_CLIENT_PATH + File.separator;
        String startPath;
        
        if (os.contains("win"))
        {
             startPath = webClientDir + "start.bat";
        }
        else if (os.contains("mac"))
        {
            startPath = webClientDir + "mac_start.sh";
        }
        else
        {
            startPath = webClientDir + "linux_start.sh";
        }
        File startFile = new File(startPath);
        ProcessExecutor processExecutor = new ProcessExecutor();
        
        try
        {
            // getCanonicalPath can throw IOException, in which case no executor is created and
            // started is false.
            processExecutor.setCommands(new String[] {startFile.getCanonicalPath()});
            processExecutor.setWorkDirectory(new File(WEB_CLIENT_PATH));
            executor = Executors.newSingleThreadExecutor();
            executor.execute(processExecutor);
            // True means the task was submitted, not that the script ran successfully.
            started = true;
        }
        catch (IOException e)
        {
            LOGGER.log(Level.ERROR, "Unable to start the web server.", e);
            started = false;            
        }
        
       
    }

    public void stop()
    {
        if (executor == null || executor.isShutdown()) return;
        
        // shutdownNow interrupts the thread running the ProcessExecutor task and discards any
        // queued work.
        executor.shutdownNow();
        
        started = false;
    }

}
