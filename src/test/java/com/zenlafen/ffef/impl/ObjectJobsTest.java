/*
 * Integration tests of ZenlaFenHttpImpl against a back-end stub. They cover creating, reading,
 * updating and deleting beans and JSON maps, extension posts, blob fields, references between
 * objects, grab bags, permissions, custom headers and HTTPS trust checks. The stub is started once
 * for the whole class and four users are registered on it, so objects from one test stay on the
 * stub for later ones; most tests therefore use their own resource path to keep counts apart. The
 * helper as returns a freshly logged-in instance, url reads an object's ffUrl from its metadata,
 * and canRead turns a 403 into false.
 */
package com.zenlafen.ffef.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.json.FFBeanSerializer;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.io.File;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.BackEndStub;

public class ObjectJobsTest {

    /**
     * Bean used throughout: the byte array serves the blob tests and the self-typed field serves
     * the reference tests; the public no-argument constructor lets the mapper build Items when
     * reading them back.
     */
    public static class Item {
        private String name;
        private byte[] photo;
        private Item other;

        public Item() { }
        Item(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public byte[] getPhoto() { return photo; }
        public void setPhoto(byte[] photo) { this.photo = photo; }
        public Item getOther() { return other; }
        public void setOther(Item other) { this.other = other; }
    }

    private static BackEndStub stub;
    private static String appUrl;

    @BeforeClass
    public static void startStubAndRegister() throws Exception {
        // Registered before any request, so Items read from the server come back as Item.
        FFObjectMapper.registerClassNameForClazz(Item.class.getName(), "JobItem");
        stub = new BackEndStub(0).start();
        appUrl = "http://localhost:" + stub.getPort() + "/NSRelational";
        // Each user's password is built from its name, which is what lets as log any of them in.
        for (String name : List.of("alice", "bob", "carol", "dave")) {
            FFUser user = new FFUser();
            user.setUserName(name);
            newFF(appUrl).registerUser(user, "pw-" + name);
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    private static ZenlaFenHttpImpl newFF(String url) throws Exception {
        return new ZenlaFenHttpImpl(new URI(url), new URI(url));
    }

    // A new instance logged in as the user (the session cookie is shared by all instances)
    private static ZenlaFenHttpImpl as(String name) throws Exception {
        ZenlaFenHttpImpl ff = newFF(appUrl);
        ff.login(name, "pw-" + name);
        return ff;
    }

    private static String url(ZenlaFenHttpImpl ff, Object obj) throws FFException {
        return ff.getMetaDataOrThrowException(obj).getFfUrl();
    }

    @Test(timeout = 30000)
    public void beansAreCreatedReadUpdatedAndDeleted() throws Exception {
        ZenlaFenHttpImpl ff = as("alice");
        // The instance that created an object must hand back that very object when a query matches
        // it, while a second instance, other, gets its own copies.
        Item a = ff.createObjAtUri(new Item("a"), "/Items");
        Item b = ff.createObjAtUri(new Item("b"), "/Items");
        assertEquals(2, ff.getArrayFromUri("/Items").size());
        assertSame(a, ff.getArrayFromUri("/Items/(name eq 'a')").get(0));
        ZenlaFenHttpImpl other = newFF(appUrl);
        assertEquals("a", other.<Item>getObjFromUri(url(ff, a)).getName());
        Item seen = other.getObjFromUri(url(ff, b));
        assertEquals("b", seen.getName());
        try {
            // Both items are expected to match objVersion 1, and getObjFromUri must fail when a
            // query matches more than one object.
            ff.getObjFromUri("/Items/(objVersion eq 1)");
            fail("a query matching two objects gave one");
        } catch (FFException expected) {
        }
        // A resource path holding no objects gives an empty list, not an error.
        assertTrue(ff.getArrayFromUri("/NoSuchThings").isEmpty());

        b.setName("b2");
        ff.updateObj(b);
        // refreshObj reloads seen in place, so both the returned object and seen carry the new
        // name.
        assertEquals("b2", other.refreshObj(seen).getName());
        assertEquals("b2", seen.getName());

        String aUrl = url(ff, a);
        ff.deleteObj(a);
        // After deletion the object has no metadata, updating it fails, and its old ffUrl yields
        // an empty list.
        assertNull(ff.getMetaDataForObj(a));
        try {
            ff.updateObj(a);
            fail("an object that is no longer stored was updated");
        } catch (FFException expected) {
        }
        assertEquals(1, other.getArrayFromUri("/Items").size());
        assertTrue(other.getArrayFromUri(aUrl).isEmpty());
    }

    @Test(timeout = 30000)
    public void jsonMapsAreCreatedReadUpdatedAndDeleted() throws Exception {
        ZenlaFenHttpImpl ff = as("alice");
        Map<String, Object> note = new HashMap<>(Map.of("text", "hello", "stars", 3));
        ff.createObjAtUri(note, "/Notes");
        // Creating a map writes a guid into it, and its ffUrl is the resource path under
        // /ff/resources/ followed by that guid.
        assertEquals("/ff/resources/Notes/" + note.get("guid"), url(ff, note));

        ZenlaFenHttpImpl other = newFF(appUrl);
        Map<String, Object> seen = other.getObjFromUri("/Notes/(stars eq 3)");
        assertEquals("hello", seen.get("text"));
        note.put("text", "bye");
        ff.updateObj(note);
        assertEquals("bye", other.refreshObj(seen).get("text"));

        ff.deleteObj(note);
        assertNull(ff.getMetaDataForObj(note));
        assertTrue(other.getArrayFromUri("/Notes").isEmpty());

        // A reference to an object that exists only locally cannot be sent yet (a map read back
        // from the Android store holds its class name)
        Map<String, Object> ref = new HashMap<>(Map.of("name", "parent", "type", "FFO", "url", "LOCAL/abc"));
        Map<String, Object> child = new HashMap<>(Map.of("clazz", "Note", "text", "child", "ffRefs", List.of(ref)));
        // Every request carries a Host header, so the number of Host values the stub recorded
        // counts requests.
        int requests = stub.getRequestHeaderValues("Host").size();
        try {
            ff.createObjAtUri(child, "/Notes");
            fail("an object was created with a reference to a local object");
        } catch (FFException expected) {
        }
        // An unchanged count shows the client rejected the reference to a LOCAL/ url without
        // sending anything.
        assertEquals(requests, stub.getRequestHeaderValues("Host").size());
    }

    @Test(timeout = 30000)
    public void extensionAnswersWithWhatItStored() throws Exception {
        ZenlaFenHttpImpl ff = newFF(appUrl);
        // A map posted without login comes back as a list holding the stored object with an
        // /ff/resources/Event/ ffUrl; the bean posted by a logged-in user, with no leading slash
        // on the path, comes back as Items.
        List<Map<String, Object>> answer = ff.postObjToExtension(new HashMap<>(Map.of("title", "party")), "/importEvent");
        assertEquals("party", answer.get(0).get("title"));
        assertTrue(answer.get(0).get("ffUrl").toString().startsWith("/ff/resources/Event/"));
        List<Item> beans = as("alice").postObjToExtension(new Item("bean"), "importEvent");
        assertEquals("bean", beans.get(0).getName());
    }

    @Test(timeout = 30000)
    public void blobFieldsAreUploadedAndLoadedBack() throws Exception {
        ZenlaFenHttpImpl ff = as("alice");
        Item item = new Item("pic");
        item.setPhoto(new byte[] {1, 2, 3});
        ff.createObjAtUri(item, "/Pictures");
        // Byte arrays set on the bean before create reach the server, and a fresh instance reads
        // them back.
        assertArrayEquals(new byte[] {1, 2, 3}, newFF(appUrl).<Item>getObjFromUri(url(ff, item)).getPhoto());

        // updateBlob replaces one named blob field of an object that is already saved, here with a
        // content type given.
        ff.updateBlob(new byte[] {4, 5}, "image/png", item, "photo");
        assertArrayEquals(new byte[] {4, 5}, newFF(appUrl).<Item>getObjFromUri(url(ff, item)).getPhoto());

        // No blob held back by the serializer is kept once the call is done
        assertNull(FFBeanSerializer.getPendingBlobs(item));
        // updateObj and postObjToExtension both serialize item while its photo field is set.
        ff.updateObj(item);
        ff.postObjToExtension(item, "/importEvent");
        assertNull(FFBeanSerializer.getPendingBlobs(item));
    }

    @Test(timeout = 30000)
    public void fieldHoldingASavedBeanIsWrittenAsReferenceAndLoadedBack() throws Exception {
        ZenlaFenHttpImpl ff = as("alice");
        Item child = ff.createObjAtUri(new Item("child"), "/Children");
        Item parent = new Item("parent");
        parent.setOther(child);
        // parent's other field holds an already saved Item, so it is sent as a reference: an FFRef
        // named after the field, of type FFO, pointing at child's ffUrl.
        ff.createObjAtUri(parent, "/Parents");
        FFRef ref = ff.getMetaDataForObj(parent).getFfRefs().get(0);
        assertEquals("other FFO " + url(ff, child), ref.getName() + " " + ref.getType() + " " + ref.getUrl());

        // A fresh instance resolves the reference and fills other with the child's data.
        Item read = newFF(appUrl).getObjFromUri(url(ff, parent));
        assertEquals("child", read.getOther().getName());
    }

    @Test(timeout = 30000)
    public void grabBagItemsAreAddedListedAndRemoved() throws Exception {
        ZenlaFenHttpImpl ff = as("alice");
        Item box = ff.createObjAtUri(new Item("box"), "/Boxes");
        Item c1 = ff.createObjAtUri(new Item("c1"), "/Contents");
        Item c2 = ff.createObjAtUri(new Item("c2"), "/Contents");
        ff.grabBagAdd(c1, box, "contents");
        ff.grabBagAdd(c2, box, "contents");
        assertEquals(2, ff.grabBagGetAll(box, "contents").size());
        // A filtered grab-bag read returns the instance already held, and after c1 is removed only
        // c2 remains.
        assertSame(c2, ff.grabBagGetAllForQuery(box, "contents", "name eq 'c2'").get(0));
        ff.grabBagRemove(c1, box, "contents");
        assertEquals(List.of(c2), ff.grabBagGetAll(box, "contents"));
    }

    /**
     * A 403 counts as no access, any other FFException status fails the assertion, and a null
     * result also counts as no access.
     */
    private static boolean canRead(String user, String ffUrl) throws Exception {
        try {
            return as(user).getObjFromUri(ffUrl) != null;
        } catch (FFException e) {
            assertEquals(403, e.getHttpStatusCode());
            return false;
        }
    }

    @Test(timeout = 30000)
    public void permissionsGoToUsersAndGroupMembers() throws Exception {
        ZenlaFenHttpImpl ff = as("alice");
        // Users are looked up by query as FFUser objects, which can then be permission targets and
        // grab-bag members.
        FFUser carol = ff.getObjFromUri("/FFUser/(userName eq 'carol')");
        FFUser dave = ff.getObjFromUri("/FFUser/(userName eq 'dave')");
        FFUserGroup group = new FFUserGroup();
        group.setGroupName("readers");
        ff.createObjAtUri(group, "/FFUserGroup");
        // The user in dave joins the group through the group's users grab bag, so access granted
        // to the group should reach him.
        ff.grabBagAdd(dave, group, "users");
        Item secret = ff.createObjAtUri(new Item("secret"), "/Secrets");
        ff.setPermission(secret, List.of(carol), List.of(group), null, null);
        String secretUrl = url(ff, secret);

        // The user who was not granted anything gets 403, while the directly granted user and the
        // group member can both read.
        assertEquals(List.of(false, true, true), List.of(canRead("bob", secretUrl), canRead("carol", secretUrl), canRead("dave", secretUrl)));
        // Each canRead call logged another user in, so the owner logs in again before changing the
        // permission.
        ff.login("alice", "pw-alice");
        // Restoring the default permission makes the object readable by the user who was refused
        // before.
        ff.setDefaultPermission(secret);
        assertTrue(canRead("bob", secretUrl));
    }

    @Test(timeout = 30000)
    public void customHeaderGoesWithEveryRequest() throws Exception {
        ZenlaFenHttpImpl ff = newFF(appUrl);
        ff.setCustomHttpHeaders(Map.of("X-App-Key", "key-1"));
        // Counts requests from before this test so that only the requests it sends itself are
        // measured.
        int before = stub.getRequestHeaderValues("Host").size();
        ff.login("alice", "pw-alice");
        Item item = new Item("h");
        item.setPhoto(new byte[] {9});
        ff.createObjAtUri(item, "/Headers");
        ff.updateBlob(new byte[] {8}, null, item, "photo");
        ff.getArrayFromUri("/Headers");
        List<String> seen = stub.getRequestHeaderValues("X-App-Key");
        int requests = stub.getRequestHeaderValues("Host").size() - before;
        assertTrue(requests >= 5);
        // Across the whole run, the header values must be exactly one key-1 for each request of
        // this test, so no earlier request carried the header and none here lacked it.
        assertEquals(Collections.nCopies(requests, "key-1"), seen);
    }

    @Test(timeout = 60000)
    public void httpsNeedsATrustedCertificateAndATrustedHostName() throws Exception {
        File keystore = File.createTempFile("stub", ".p12");
        // The empty temp file is deleted so that keytool writes a new keystore at that path.
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=otherhost", "-alias", "stub", "-validity", "2",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret12", "-keypass", "secret12")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        BackEndStub https = new BackEndStub(0, keystore.getPath(), "secret12").start();
        // The default socket factory is JVM-wide state, so it is saved here and restored in
        // finally for the tests that follow.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            ZenlaFenHttpImpl ff = newFF("https://127.0.0.1:" + https.getPort() + "/app");
            try {
                ff.getArrayFromUri("/Items");
                fail("a certificate that no trust store holds was accepted");
            } catch (FFException expected) {
                // First failure: no trust store holds the certificate, so building its
                // certification path fails.
                assertTrue(expected.getMessage(), expected.getMessage().contains("certification path"));
            }
            // The application trusts the server's certificate
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(KeyStore.getInstance(keystore, "secret12".toCharArray()));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            // Trusting the keystore's own certificate gets past the path check and leaves only the
            // host name mismatch.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            try {
                ff.getArrayFromUri("/Items");
                fail("a certificate for another host was accepted");
            } catch (FFException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("hostname"));
            }
            ZenlaFenHttpImpl.addTrustedHost("127.0.0.1");
            assertTrue(ff.getArrayFromUri("/Items").isEmpty());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            https.stop();
            keystore.delete();
        }
    }
}
