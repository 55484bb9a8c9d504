package com.zenlafen.support.readrboard;

import static org.junit.Assert.assertEquals;

import com.zenlafen.ffef.impl.ZenlaFenHttpImpl;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.BackEndStub;

public class MainTest {
    private BackEndStub stub;
    private String appUrl;

    @Before
    public void startStub() throws Exception {
        stub = new BackEndStub(0).start();
        appUrl = "http://localhost:" + stub.getPort() + "/NSRelational";
        // Main reads events.json from the working directory
        Files.writeString(new File("events.json").toPath(),
                "{\"title\":\"e1\"}\nnot an event\n{\"title\":\"e2\"}\n{\"title\":\"e3\"}\n");
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private List<Object> postedTitles() throws Exception {
        List<Map<String, Object>> events = new ZenlaFenHttpImpl(new URI(appUrl), new URI(appUrl)).getArrayFromUri("/Event");
        List<Object> titles = new ArrayList<>();
        for (Map<String, Object> event : events) {
            titles.add(event.get("title"));
        }
        Collections.sort((List) titles);
        return titles;
    }

    @Test(timeout = 30000)
    public void postsEveryEventAfterTheSkippedOnes() throws Exception {
        new Main(appUrl, 3, 2, 1).importEvents();
        assertEquals(List.of("e2", "e3"), postedTitles());
    }

    @Test(timeout = 30000)
    public void endsWhenTheFileHoldsFewerEventsThanRequested() throws Exception {
        new Main(appUrl, 10, 2, 0).importEvents();
        assertEquals(List.of("e1", "e2", "e3"), postedTitles());
    }
}
