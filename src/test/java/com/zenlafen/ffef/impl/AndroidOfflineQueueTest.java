/*
 * Checks, under Robolectric with a local back-end stub, that operations queued while the client
 * simulates being offline are kept in local storage, come back after a simulated restart and
 * login, and are replayed once the client goes online. The test queues a create, an update of the
 * same object and a second create whose bean points at the first. It then checks that the local
 * LOCAL/ ffUrls are swapped for real server ones and that the server holds the updated values,
 * including byte arrays. It also checks that the local store ends up empty.
 */
package com.zenlafen.ffef.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.BackEndStub;

@RunWith(RobolectricTestRunner.class)
public class AndroidOfflineQueueTest {

    /**
     * Bean sent through the queue: two byte-array fields exercise blob handling, and previous lets
     * one queued object refer to another that also exists only locally at queue time.
     */
    public static class Photo {
        private String title;
        private byte[] image;
        private byte[] thumbnail;
        private Photo previous;

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public byte[] getImage() { return image; }
        public void setImage(byte[] image) { this.image = image; }
        public byte[] getThumbnail() { return thumbnail; }
        public void setThumbnail(byte[] thumbnail) { this.thumbnail = thumbnail; }
        public Photo getPrevious() { return previous; }
        public void setPrevious(Photo previous) { this.previous = previous; }
    }

    private BackEndStub stub;
    private ZenlaFenHttpImpl ff;

    @Before
    public void setUp() {
        // Registered before any object is serialized, so objects read back from storage or from
        // the server can be built as Photo.
        FFObjectMapper.registerClassNameForClazz(Photo.class.getName(), "Photo");
        stub = new BackEndStub(0).start();
    }

    @After
    public void tearDown() {
        // Queue processing is stopped before the stub, so no replay is left running against a
        // stopped server.
        ff.getQueueManager().cancelQueueProcessing();
        stub.stop();
    }

    /**
     * Polls every 50 ms and fails with the message what once 20 seconds pass without the condition
     * becoming true; two such waits fit inside the test's 60-second timeout.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void storedOperationSurvivesRestartAndIsReplayed() throws Exception {
        URI uri = new URI("http://localhost:" + stub.getPort() + "/app");
        Object context = RuntimeEnvironment.getApplication();
        // This constructor takes the Android application context and the key "k", the same key
        // later handed to FFLocalQueuedOperationStore to open the same local store.
        ff = new ZenlaFenHttpImpl(uri, uri, context, "k");
        FFUser user = new FFUser();
        // nanoTime makes the user name differ on each run.
        user.setUserName("u" + System.nanoTime());
        ff.registerUser(user, "pw");
        // From here on, write calls are queued instead of sent, and the returned operation carries
        // a non-negative local storage id once it has been stored.
        ff.setSimulatingOffline(true);
        Photo photo = new Photo();
        photo.setTitle("sunset");
        photo.setImage(new byte[] {1, 2, 3});
        photo.setThumbnail(new byte[] {4, 5});
        FFQueuedOperation op = ff.createObjAtUriOrQueueIfOffline(photo, "/Photo");
        assertTrue(op.getQueuedLocalStorageId() >= 0);
        // While offline, the object gets local metadata whose ffUrl starts with LOCAL/; that
        // string is the key later used to fetch the real metadata.
        String localFfUrl = ff.getMetaDataForObj(photo).getFfUrl();
        assertTrue(localFfUrl, localFfUrl.startsWith("LOCAL/"));
        photo.setTitle("dusk");
        ff.updateObjOrQueueIfOffline(photo);
        Photo next = new Photo();
        // next refers to photo while photo only has a local ffUrl, so replay must put photo's real
        // url into the reference.
        next.setPrevious(photo);
        ff.createObjAtUriOrQueueIfOffline(next, "/Photo");
        String nextLocalFfUrl = ff.getMetaDataForObj(next).getFfUrl();

        // After the restart and a fresh login, all three operations must be loaded back, which
        // happens asynchronously, hence the await; the first operation's object keeps the local
        // ffUrl it had before.
        ff.simulateRestart();
        ff.login(user.getUserName(), "pw");
        await("stored operations not loaded", () -> ff.getQueuedOperations().size() == 3);
        Object loaded = ff.getQueuedOperations().get(0).getQueuedObj();
        assertEquals(localFfUrl, ff.getMetaDataForObj(loaded).getFfUrl());

        ff.setSimulatingOffline(false);
        // The queue empties only once every operation has been sent to the server.
        await("queue not replayed", () -> ff.getQueuedOperations().isEmpty());

        // Replay maps each local ffUrl to real metadata, and the reloaded object's own metadata
        // now shows the real /ff/resources/Photo/ url and is no longer local.
        assertTrue(ff.haveRealMetaData(localFfUrl));
        FFMetaData real = ff.getRealMetaData(localFfUrl);
        assertTrue(real.getFfUrl(), real.getFfUrl().startsWith("/ff/resources/Photo/"));
        assertEquals(real.getFfUrl(), ff.getMetaDataForObj(loaded).getFfUrl());
        assertFalse(ff.getMetaDataForObj(loaded).isFfLocalMetaData());
        // A fresh client without the Android context reads the object back, showing that both the
        // update and the two byte arrays reached the server.
        Photo read = new ZenlaFenHttpImpl(uri, uri).getObjFromUri(real.getFfUrl());
        assertEquals("dusk", read.getTitle());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getImage());
        assertArrayEquals(new byte[] {4, 5}, read.getThumbnail());
        // A reference to an object first created offline reaches the server under its real ffUrl
        Photo readNext = new ZenlaFenHttpImpl(uri, uri).getObjFromUri(ff.getRealMetaData(nextLocalFfUrl).getFfUrl());
        assertEquals("dusk", readNext.getPrevious().getTitle());
        // A new store opened with the same key finds nothing, so replayed operations were removed
        // from local storage.
        assertTrue(new FFLocalQueuedOperationStore(ff, "k", context).loadQueuedOperationsFromLocalStorage().isEmpty());
    }
}
