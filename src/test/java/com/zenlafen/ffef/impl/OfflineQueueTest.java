/*
 * Checks the offline write queue of ZenlaFenHttpImpl against a BackEndStub. Each test starts a new
 * stub, registers a fresh user and collects every operation the queue manager reports as done
 * through the queue delegate. Writes are queued while offline is simulated, while the server is
 * stopped or while HTTP failures are forced. The test then polls until the queue is empty and
 * checks the order of completion and what the server holds. tearDown stops the queue loop and then
 * the stub.
 */
package com.zenlafen.ffef.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.BackEndStub;

public class OfflineQueueTest {

    /**
     * A bean with a byte array field, so it also covers blob upload; pic is only ever set by a
     * blob write.
     */
    public static class Note {
        private String text;
        private byte[] pic;

        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public byte[] getPic() { return pic; }
        public void setPic(byte[] pic) { this.pic = pic; }
    }

    private BackEndStub stub;
    private ZenlaFenHttpImpl ff;
    /**
     * The delegate is called from the queue manager's loop while the test thread reads the list,
     * so it needs a list that is safe for both threads.
     */
    private final List<FFQueuedOperation> completed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Serializing a class whose clazz name is not registered fails, so this must run before
        // any write.
        FFObjectMapper.registerClassNameForClazz(Note.class.getName(), "Note");
        // The stub is given port 0 and its real port is read back with getPort.
        stub = new BackEndStub(0).start();
        URI uri = new URI("http://localhost:" + stub.getPort() + "/app");
        ff = new ZenlaFenHttpImpl(uri, uri);
        ff.setQueueDelegate(completed::add);
        FFUser user = new FFUser();
        user.setUserName("u" + System.nanoTime());
        ff.registerUser(user, "pw");
    }

    @After
    public void tearDown() {
        // The loop checks this flag between operations and after each sleep, which lasts up to
        // 5000 ms.
        ff.getQueueManager().cancelQueueProcessing();
        stub.stop();
    }

    private static Note note(String text) {
        Note note = new Note();
        note.setText(text);
        return note;
    }

    /**
     * Polls every 50 ms and fails after 20 s, inside the 30 s test timeout. The queue manager
     * waits 1000 ms between passes when online and 5000 ms after finding the server unreachable,
     * so several passes fit.
     */
    private void awaitEmptyQueue() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!ff.getQueuedOperations().isEmpty()) {
            assertTrue("queue not replayed: " + ff.getQueuedOperations(), System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test(timeout = 30000)
    public void writesQueuedOfflineAreReplayedInOrderOnceOnline() throws Exception {
        // Created online, so the queued delete has a real server URL to act on.
        Note gone = ff.createObjAtUri(note("gone"), "/Note");
        Note kept = note("first");
        ff.setSimulatingOffline(true);
        // While offline each OrQueueIfOffline call returns the operation it queued; kept gets
        // metadata made on the device.
        FFQueuedOperation create = ff.createObjAtUriOrQueueIfOffline(kept, "/Note");
        kept.setText("second");
        // kept exists only locally here. When the create is replayed, its server metadata is
        // recorded under the local ffUrl, so this update goes to the object the create made.
        FFQueuedOperation update = ff.updateObjOrQueueIfOffline(kept);
        FFQueuedOperation delete = ff.deleteObjOrQueueIfOffline(gone);
        assertEquals(List.of(create, update, delete), ff.getQueuedOperations());

        ff.setSimulatingOffline(false);
        awaitEmptyQueue();

        // The delegate is told as each operation succeeds, so this order is the replay order.
        assertEquals(List.of(create, update, delete), completed);
        List<Note> notes = ff.getArrayFromUri("/Note");
        // gone was deleted and kept was created and then updated, so exactly one note remains,
        // with the updated text.
        assertEquals(1, notes.size());
        assertEquals("second", notes.get(0).getText());
    }

    @Test(timeout = 30000)
    public void blobUpdateAndExtensionPostQueuedOfflineAreReplayed() throws Exception {
        Note note = ff.createObjAtUri(note("n"), "/Note");
        ff.setSimulatingOffline(true);
        // A blob update on an object the server already has, and a post to an extension.
        FFQueuedOperation blob = ff.updateBlobOrQueueIfOffline(new byte[] {7, 8}, "image/png", note, "pic");
        FFQueuedOperation post = ff.postObjToExtensionOrQueueIfOffline(note("imported"), "/importEvent");
        ff.setSimulatingOffline(false);
        awaitEmptyQueue();

        assertEquals(List.of(blob, post), completed);

        Note read = ff.getObjFromUri(ff.getMetaDataForObj(note).getFfUrl());
        assertArrayEquals(new byte[] {7, 8}, read.getPic());
        // The test expects the stub to store what was posted to the extension under /Event.
        List<Note> events = ff.getArrayFromUri("/Event");
        assertEquals("imported", events.get(0).getText());
    }

    @Test(timeout = 30000)
    public void blobRefusedAfterItsObjectIsCreatedIsRetriedWithoutANewObject() throws Exception {
        // Stops the first instance's loop before ff is replaced, because tearDown only cancels the
        // replacement.
        ff.getQueueManager().cancelQueueProcessing();
        URI uri = new URI("http://localhost:" + stub.getPort() + "/app");
        // The first updateBlob throws with status 500. A positive status is not treated as
        // offline, so in CREATE_OBJ the failed blob is queued as an UPDATE_BLOB operation of its
        // own and the create is not repeated.
        ff = new ZenlaFenHttpImpl(uri, uri) {
            private boolean refused;

            @Override
            public void updateBlob(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException {
                if (!refused) {
                    refused = true;
                    throw new FFException("Refused once", 500);
                }
                super.updateBlob(data, mimeType, parentObj, fieldName);
            }
        };
        FFUser user = new FFUser();
        user.setUserName("v" + System.nanoTime());
        ff.registerUser(user, "pw");
        // A map read back from the Android store, with its blob kept apart
        FFQueuedOperation op = new FFQueuedOperation(FFQueuedOperation.QueuedMethod.CREATE_OBJ,
                new HashMap<>(Map.of("clazz", "Note", "text", "n")), "/Note");
        op.setQueuedObjBlobs(Map.of("pic", new byte[] {5}));
        // This instance has no Android context, so enqueue keeps the operation in memory only.
        ff.getQueueManager().enqueue(op);
        awaitEmptyQueue();

        // One note only: the create ran once, and the re-queued blob upload added pic to that same
        // note.
        List<Note> notes = new ZenlaFenHttpImpl(uri, uri).getArrayFromUri("/Note");
        assertEquals(1, notes.size());
        assertArrayEquals(new byte[] {5}, notes.get(0).getPic());
    }

    @Test(timeout = 30000)
    public void refusedOperationIsRetriedUntilItsFailsRunOut() throws Exception {
        Note note = ff.createObjAtUri(note("old"), "/Note");
        note.setText("new");
        // Forced failures carry a positive status, so each replay lowers the operation's remaining
        // fails by one, and the operation is dropped once that count would go below zero. That
        // uses 1 + DEFAULT_FAILS_BEFORE_DELETION of the 100 failures; for example, a default of 3
        // gives 4 attempts and leaves 96.
        ff.setSimulateHttpFailureForNextCalls(100);
        FFQueuedOperation op = ff.queueUpdateObj(note);
        awaitEmptyQueue();

        assertEquals(List.of(op), completed);
        assertEquals(100 - 1 - FFQueuedOperation.DEFAULT_FAILS_BEFORE_DELETION, ff.getSimulateHttpFailureForNextCalls());
        ff.setSimulateHttpFailureForNextCalls(0);
        // The update never reached the server, so reading the note back gives the old text.
        assertEquals("old", ((Note) ff.refreshObj(note)).getText());
    }

    @Test(timeout = 30000)
    public void onlineWritesAreNotQueuedAndRefusalsGoToTheCaller() throws Exception {
        // Online and accepted, so nothing is queued and null is returned.
        assertNull(ff.createObjAtUriOrQueueIfOffline(note("n"), "/Note"));
        // The forced failure comes back as status 400. A refusal while online is thrown to the
        // caller rather than queued.
        ff.setSimulateHttpFailureForNextCalls(1);
        try {
            ff.createObjAtUriOrQueueIfOffline(note("refused"), "/Note");
            fail("a refused create was queued");
        } catch (FFException e) {
            assertEquals(400, e.getHttpStatusCode());
        }
        assertTrue(ff.getQueuedOperations().isEmpty());
    }

    @Test(timeout = 30000)
    public void writeToUnreachableServerIsQueuedAndCanBeDequeued() throws Exception {
        // With the stub stopped the request gets no HTTP status, so the write is queued.
        stub.stop();
        FFQueuedOperation op = ff.createObjAtUriOrQueueIfOffline(note("n"), "/Note");
        assertEquals(List.of(op), ff.getQueuedOperations());

        // Dequeuing an operation that was never sent still tells the delegate.
        ff.dequeue(op);
        assertTrue(ff.getQueuedOperations().isEmpty());
        assertEquals(List.of(op), completed);
    }

    @Test(timeout = 30000)
    public void restartWithoutAndroidContextChangesNothing() throws Exception {
        Note note = ff.createObjAtUri(note("n"), "/Note");
        ff.setSimulatingOffline(true);
        FFQueuedOperation op = ff.deleteObjOrQueueIfOffline(note);
        FFQueueManager qm = ff.getQueueManager();

        // Without an Android context there is no local store. The test expects the same queue
        // manager, queue, login and metadata after the restart.
        ff.simulateRestart();

        assertSame(qm, ff.getQueueManager());
        assertEquals(List.of(op), ff.getQueuedOperations());
        assertTrue(ff.isLoggedIn());
        assertTrue(ff.getMetaDataForObj(note) != null);
    }
}
