/*
 * Feeds events from a local file to a server as a load test, posting each one to the
 * "/importEvent" extension through a fixed-size thread pool. The main thread reads lines starting
 * with '{', parses each into a map and submits a task; workers bump shared success and failure
 * counters. Those counters drive both a throttle on submission and the final wait, with events
 * skipped at the start counted as completed so the arithmetic still lines up with the loop index.
 */
package com.zenlafen.support.readrboard;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.impl.ZenlaFenHttpImpl;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

public class Main
{
    private String  appUrl;
    private int     numRequests;
    private int     threadPoolSize;
    private int     numToSkip;

    public static void main(String args[]) throws Exception
    {
        // After this check the first three arguments are always present, so only numToSkip can
        // fall back to its default of 0.
        if (args.length < 3)
        {
            System.err.println("Usage: Main <baseUrl> <numThreads> <numRequests> [<numToSkip>]");
            System.err.println("eg: Main http://localhost:8080/NSRelational 10 500000 100000");
            System.exit(1);
        }
        String appUrl = (args.length >= 1 ? args[0] : "http://localhost:8080/NSRelational");
        int threadPoolSize = (args.length >= 2 ? Integer.parseInt(args[1]) : 10);
        int numRequests = (args.length >= 3 ? Integer.parseInt(args[2]) : 1000);
        int numToSkip = (args.length >= 4 ? Integer.parseInt(args[3]) : 0);

        System.out.println("Will run " + numRequests + " requests per test against " + appUrl);
        System.out.println("Client thread pool size : " + threadPoolSize);

        (new Main(appUrl, numRequests, threadPoolSize, numToSkip)).importEvents();
    }


    public Main(String appUrl, int numRequests, int threadPoolSize, int numToSkip)
    {
        this.appUrl = appUrl;
        this.numRequests = numRequests;
        this.threadPoolSize = threadPoolSize;
        this.numToSkip = numToSkip;
    }


    /**
     * Returns the next line that begins with '{', discarding any other lines, or null at end of
     * file; each such line must hold one complete JSON document.
     */
    public String nextJson(LineNumberReader reader) throws IOException
    {
        String s = reader.readLine();
        while (s != null && !s.startsWith("{"))
        {
            s = reader.readLine();
        }
        return s;
    }
    public void importEvents() throws URISyntaxException, FFException, InterruptedException, IOException
    {
        // The same URI is passed for both constructor arguments.
        final ZenlaFen ff = new ZenlaFenHttpImpl(new URI(appUrl), new URI(appUrl));
        ff.setAutoLoadBlobs(false);
        ff.setAutoLoadRefs(false);
        // Shared between the reading thread and every pool worker, hence the synchronized methods
        // in Counter.
        final Counter completed = new Counter("Completed");
        final Counter failed = new Counter("Failed");
        LineNumberReader reader = new LineNumberReader(new FileReader("events.json"));
        ExecutorService pool = getExecutorService();
        final ObjectMapper mapper = new ObjectMapper();
        String json = nextJson(reader);
        // i is incremented in the condition, so the body sees 1 through numRequests. The loop also
        // stops early at end of file; the wait below then counts only the events that were read.
        int i = 0;
        // The file is closed and the pool shut down even when an event cannot be read
        try
        {
            for (; json != null && i++ < numRequests;)
            {
                // Events up to numToSkip are read but not posted; they are counted as completed so
                // the throttle and the final wait can compare counter totals against i.
                if (i > numToSkip)
                {
                    final HashMap event = mapper.readValue(json, HashMap.class);
                    // Keep at most 500 requests in flight
                    while (completed.get() + failed.get() + 500 < i) Thread.sleep(100);
                    if (i % 100 == 0) System.out.println(new Date() + " - submitted " + i + " - " + completed + " - " + failed + " out of " + numRequests);
                    pool.submit(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Each task posts its own parsed map, and every outcome bumps
                                // exactly one of the two counters, which the final wait relies on.
                                ff.postObjToExtension(event, "/importEvent");
                                completed.inc();
                            }
                            catch (Throwable t)
                            {
                                failed.inc();
                                String _json;
                                try
                                {
                                    // If the map cannot be written back as JSON, toString() is
                                    // logged instead so the failure message is still printed.
                                    _json = mapper.writeValueAsString(event);
                                }
                                catch (Throwable ignore)
                                {
                                    _json = event.toString();
                                }
                                System.err.println("Error: " + t.getMessage() + " - " + _json);
                            }
                        }
                    });
                }
                else {
                    // Prints once, when the last skipped event is reached; e.g. with numToSkip
                    // 100000 the message appears at i = 100000.
                    if (i == numToSkip) System.out.println(new Date() + " - skipped " + i);
                    completed.inc();
                }
                json = nextJson(reader);
            }
        }
        finally
        {
            reader.close();
            // shutdown() lets queued tasks still run but does not wait for them; the loop below
            // does the waiting through the counters.
            pool.shutdown();
        }
        // If the file runs out first, i holds the count of events read, e.g. 300 events with
        // numRequests 1000 gives 300; if the limit stops the loop, i is numRequests + 1 and the
        // minimum keeps numRequests.
        numRequests = Math.min(i, numRequests);
        while (completed.get() + failed.get() < numRequests)
        {
            Thread.sleep(1000);
            System.out.println(new Date() + " - " + completed + " - " + failed + " out of " + numRequests);
        }
        System.out.println(new Date() + " - Finished. " + completed + " - " + failed + " out of " + numRequests);
    }


    private ExecutorService getExecutorService()
    {
        return Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * A named thread-safe tally; toString() yields text such as "Completed : 42" for progress
     * lines.
     */
    public static class Counter
    {
        private int count = 0;
        private String name;
        public Counter(String name)
        {
            this.name = name;
        }
        public synchronized Counter inc()
        {
            count++;
            return this;
        }
        public synchronized int get()
        {
            return count;
        }
        public String toString()
        {
            return name + " : " + count;
        }
    }
}
