package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yandex.metrica.StartupParser.ParseResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupParserTest {

    private static ParseResult parse(int code, String xml, StartupConfig config) {
        NetworkTask task = new NetworkTask() {
            @Override
            public boolean prepareRequest() {
                return true;
            }

            @Override
            public boolean handleResponse() {
                return true;
            }
        };
        task.setResponseCode(code);
        task.setResponse(null == xml ? null : xml.getBytes());
        return StartupParser.parseStartup(task, config);
    }

    @Test
    public void readsIdsAndHostsOnlyFromAGoodReply() {
        StartupConfig config = new StartupConfig();
        assertEquals(ParseResult.SYNC, parse(200, "<startup><uuid>U</uuid><device_id>D</device_id>"
                + "<host type=\"report\">http://r</host><host type=\"check_updates\">http://c</host></startup>", config));
        assertEquals("U", config.getUuid());
        assertEquals("D", config.getDeviceId());
        assertEquals("http://r/", config.getReportUrl());
        assertEquals("http://c/", config.getCheckUpdatesUrl());

        StartupConfig hostsOnly = new StartupConfig();
        assertEquals(ParseResult.OK, parse(200, "<startup><host id=\"1\" type=\"report\">http://r</host></startup>", hostsOnly));
        // "type" must come first among the host's attributes.
        assertNull(hostsOnly.getReportUrl());
    }

    @Test
    public void badRepliesAreRefused() {
        assertEquals(ParseResult.BAD, parse(200, null, new StartupConfig()));
        assertEquals(ParseResult.BAD, parse(200, "<startup><uuid>U</device_id></startup>", new StartupConfig()));
        assertEquals(ParseResult.BAD, parse(200, "<reply><startup><uuid>U</uuid></startup></reply>", new StartupConfig()));
        StartupConfig config = new StartupConfig();
        assertEquals(ParseResult.BAD, parse(500, "<startup><uuid>U</uuid></startup>", config));
        assertEquals("U", config.getUuid());
    }
}
