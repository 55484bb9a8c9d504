/*
 * Checks the JSON mapping without a server: beans serialize with clazz first, byte arrays are held
 * apart as pending blobs, and references become ffRefs entries. It also checks that an
 * unregistered class is refused and that a registered clazz reads back as its Java class. Thing is
 * registered once for the whole class.
 */
package com.zenlafen.ffef.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.impl.ZenlaFenHttpImpl;

import java.io.IOException;
import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

public class FFObjectMapperTest {

    public static class Thing {
        private String name;
        private byte[] data;
        private Thing other;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public byte[] getData() { return data; }
        public void setData(byte[] data) { this.data = data; }
        public Thing getOther() { return other; }
        public void setOther(Thing other) { this.other = other; }
    }

    public static class Unregistered {
        public String getName() { return "x"; }
    }

    private static ZenlaFenHttpImpl ff;

    @BeforeClass
    public static void setUp() throws Exception {
        FFObjectMapper.registerClassNameForClazz(Thing.class.getName(), "Thing");
        // These tests make no request, so the URI is only needed to build the instance.
        ff = new ZenlaFenHttpImpl(new URI("http://localhost:1/app"), new URI("http://localhost:1/app"));
    }

    @Test
    public void beanIsWrittenWithClazzFirstBlobsPendingAndReferencesAsFfRefs() throws Exception {
        Thing saved = new Thing();
        FFMetaData md = new FFMetaData();
        md.setFfUrl("/ff/resources/Thing/g1");
        // Giving saved metadata with an ffUrl makes it serialize as a reference to that URL.
        ff.setMetaDataForObj(md, saved);
        Thing thing = new Thing();
        thing.setName("a");
        thing.setData(new byte[] {1, 2, 3});
        thing.setOther(saved);

        String json = ff.getObjectMapper().getObjMapperForSerialization().writeValueAsString(thing);

        assertTrue(json, json.startsWith("{\"clazz\":\"Thing\""));
        assertTrue(json, json.contains("\"name\":\"a\""));
        // Byte arrays are left out of the JSON and kept per object as pending blobs for a later
        // upload.
        assertFalse(json, json.contains("data"));
        assertArrayEquals(new byte[] {1, 2, 3}, FFBeanSerializer.getPendingBlobs(thing).get("data"));
        // A reference to an object with metadata becomes an FFO entry in ffRefs, written after the
        // object's own fields.
        assertTrue(json, json.endsWith("\"ffRefs\":[{\"name\":\"other\",\"type\":\"FFO\",\"url\":\"/ff/resources/Thing/g1\"}]}"));
    }

    @Test
    public void unregisteredClassIsRefused() {
        try {
            // Unregistered has no clazz name registered, so writing it throws an IOException that
            // says so.
            ff.getObjectMapper().getObjMapperForSerialization().writeValueAsString(new Unregistered());
            fail("an unregistered class was serialized");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not mapped"));
        }
    }

    @Test
    public void registeredClazzReadsBackAsItsClass() throws Exception {
        Object obj = ff.getObjectMapper().getObjMapperForDeserialization()
                .readValue("{\"clazz\":\"Thing\",\"name\":\"b\",\"ffUrl\":\"/ff/resources/Thing/g2\"}", Object.class);
        assertEquals(Thing.class, obj.getClass());
        assertEquals("b", ((Thing) obj).getName());
    }
}
