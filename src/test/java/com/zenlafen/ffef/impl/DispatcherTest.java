/*
 * Tests ZenlaFenDispatcher, which wraps a ZenlaFenHttpImpl and is expected to run its calls on a
 * worker thread from its executor, against a back-end stub. RecordingHttpImpl overrides four
 * server calls to note the calling thread and the last FFException. FakeRequest is a dynamic proxy
 * that stands in for read and write requests and responses. The tests check that server calls,
 * request execution and response reads run on the one worker thread while preparation stays on the
 * caller's thread. They also check that exceptions thrown on the worker reach the caller as the
 * same object, and that a dispatcher replaces ZenlaFen's main instance only when it wraps that
 * instance.
 */
package com.zenlafen.ffef.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFReadRequest;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFWriteRequest;
import com.zenlafen.ffef.ZenlaFen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.BackEndStub;

public class DispatcherTest {
    private BackEndStub stub;
    private URI appUri;
    private ZenlaFenDispatcher ff;

    /** Records the thread of each server call the test makes, and the last FFException one threw. */
    static class RecordingHttpImpl extends ZenlaFenHttpImpl {
        /**
         * A concurrent set, because threads are added on the dispatcher's worker while the test
         * thread reads the set.
         */
        final Set<Thread> threads = ConcurrentHashMap.newKeySet();
        /**
         * Set just before rethrowing, so the test can check that the exception the caller receives
         * is this very object.
         */
        FFException failure;

        RecordingHttpImpl(URI uri) {
            super(uri, uri);
        }

        <T> T record(Callable<T> call) throws FFException {
            threads.add(Thread.currentThread());
            try {
                return call.call();
            } catch (FFException e) {
                failure = e;
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public FFUser registerUser(FFUser user, String password) throws FFException {
            // The super call is captured in a lambda, so it runs inside record on whichever thread
            // invoked this override.
            return record(() -> super.registerUser(user, password));
        }

        public FFUser login(String userName, String password) throws FFException {
            return record(() -> super.login(userName, password));
        }

        public <T> T createObjAtUri(T obj, String uri) throws FFException {
            return record(() -> super.createObjAtUri(obj, uri));
        }

        public <T> java.util.List<T> getArrayFromUri(String uri) throws FFException {
            return record(() -> super.getArrayFromUri(uri));
        }
    }

    /**
     * Stands in for a request or response that the caller hands in: records the thread of each
     * call by interface and method name, answers a method returning one of the library's request or response
     * types with such a stand-in, everything else with null, and throws failure once it is set.
     */
    static class FakeRequest implements InvocationHandler {
        /**
         * Keyed like "FFReadRequest.execute"; a repeated call of the same method overwrites the
         * entry, so only the thread of the last call is kept.
         */
        final Map<String, Thread> threads = new ConcurrentHashMap<>();
        FFException failure;

        <T> T of(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Recorded before the failure check, so a call that throws still shows up in threads.
            threads.put(m.getDeclaringClass().getSimpleName() + "." + m.getName(), Thread.currentThread());
            if (failure != null)
                throw failure;
            Class<?> type = m.getReturnType();
            // Returning a proxy for library interfaces keeps chained calls, and execute returning
            // a response, from yielding null; setters and void methods simply get null.
            return type.isInterface() && type.getName().startsWith("com.zenlafen") ? of(type) : null;
        }
    }

    @Before
    public void startStub() throws Exception {
        stub = new BackEndStub(0).start();
        appUri = new URI("http://localhost:" + stub.getPort() + "/NSRelational");
    }

    @After
    public void stop() {
        // ZenlaFen's main instance is static, so clearing it keeps one test's dispatcher from
        // leaking into the next.
        ZenlaFen.setMain(null);
        // ff is still null if a test fails before creating its dispatcher.
        if (ff != null)
            ff.getExecutor().shutdown();
        stub.stop();
    }

    private Thread worker() throws Exception {
        // A task that returns its own thread identifies the executor's worker; the assertions
        // compare against it, so they expect every task to land on that one thread.
        return ff.getExecutor().submit(Thread::currentThread).get();
    }

    @Test(timeout = 30000)
    public void runsServerCallsOnItsWorkerThread() throws Exception {
        RecordingHttpImpl http = new RecordingHttpImpl(appUri);
        ff = new ZenlaFenDispatcher(http);
        FFUser ann = new FFUser();
        ann.setUserName("ann");
        ff.registerUser(ann, "secret");
        assertEquals("ann", ff.login("ann", "secret").getUserName());
        Map<String, Object> event = new HashMap<>(Map.of("title", "e1"));
        ff.createObjAtUri(event, "/Event");
        Map<String, Object> read = ff.getObjFromUri(ff.getMetaDataForObj(event).getFfUrl());
        assertEquals("e1", read.get("title"));
        // Every call recorded in http must have run on the worker, and that thread must not be the
        // test's own.
        assertEquals(Set.of(worker()), http.threads);
        assertNotEquals(Thread.currentThread(), worker());

        try {
            // With a wrong password the stub answers 401, and the dispatcher must hand the caller
            // the exact FFException thrown on the worker, not a wrapper.
            ff.login("ann", "wrong");
            fail("wrong password accepted");
        } catch (FFException e) {
            assertSame(http.failure, e);
            assertEquals(401, e.getHttpStatusCode());
        }
    }

    @Test(timeout = 30000)
    public void takesThePlaceOfTheMainInstanceItWraps() throws Exception {
        ZenlaFenHttpImpl http = new ZenlaFenHttpImpl(appUri, appUri);
        // http is made the main instance first, so wrapping it in a dispatcher puts the dispatcher
        // in its place.
        ZenlaFen.setMain(http);
        ff = new ZenlaFenDispatcher(http);
        assertSame(ff, ZenlaFen.getMain());
        // A dispatcher around an instance that is not main leaves main unchanged; its executor is
        // shut down at once because nothing else uses it.
        ZenlaFenDispatcher other = new ZenlaFenDispatcher(new ZenlaFenHttpImpl(appUri, appUri));
        other.getExecutor().shutdown();
        assertSame(ff, ZenlaFen.getMain());
    }

    @Test(timeout = 30000)
    public void runsTheCallersRequestsOnTheWorkerThread() throws Exception {
        ff = new ZenlaFenDispatcher(new ZenlaFenHttpImpl(appUri, appUri));
        FakeRequest fake = new FakeRequest();
        // Both dispatchers wrap proxies from one FakeRequest, so one map records every call and
        // one failure field makes all of them throw.
        FFReadRequestDispatcher read = new FFReadRequestDispatcher(ff, fake.of(FFReadRequest.class));
        FFWriteRequestDispatcher write = new FFWriteRequestDispatcher(ff, fake.of(FFWriteRequest.class));

        // Prepare and setter calls must return the dispatcher itself, so chained calls stay on the
        // wrapper rather than reaching the wrapped request directly.
        assertSame(read, read.prepareGetFromUri("/Event").setQueryName("q").setCacheResponse(false));
        assertSame(write, write.prepareCreateObjAtUri(new HashMap<>(), "/Event").setQueueWhenOffline(true));
        FFReadResponseDispatcher response = read.execute();
        assertSame(response, response.setNullResponseAllowed(true));
        response.getObjs();
        response.getObj();
        response.getRawResponse();
        write.execute();
        // Execution and every response read must have run on the worker thread.
        for (String name : new String[] {"FFReadRequest.execute", "FFReadResponse.getObjs", "FFReadResponse.getObj",
                "FFReadResponse.getRawResponse", "FFWriteRequest.execute"})
            assertSame(name, worker(), fake.threads.get(name));
        // Preparing a request runs on the caller's thread.
        assertSame(Thread.currentThread(), fake.threads.get("FFWriteRequest.prepareCreateObjAtUri"));

        // Once failure is set, every proxied call throws it, and each of the three worker-run
        // calls must pass that same exception to the caller.
        fake.failure = new FFException("refused", 500);
        for (Callable<?> call : new Callable<?>[] {read::execute, response::getObjs, write::execute}) {
            try {
                call.call();
                fail("no exception");
            } catch (FFException e) {
                assertSame(fake.failure, e);
            }
        }
    }
}
