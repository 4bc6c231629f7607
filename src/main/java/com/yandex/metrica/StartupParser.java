package com.yandex.metrica;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the XML startup response carried in a task's response bytes into a StartupConfig.
 */
final class StartupParser {

    public enum ParseResult {BAD, OK, SYNC}

    private StartupParser() {

    }

    /**
     * Matches only when "type" is the first attribute. A host tag with "type" in another position
     * is not recognized.
     */
    public static boolean isHostOfType(XmlPullParser parser, String type) {
        return parser.getAttributeCount() > 0 &&
                parser.getAttributeName(0).equals("type") &&
                parser.getAttributeValue(0).equals(type) &&
                parser.getName().equals("host");
    }

    /**
     * Returns SYNC when a uuid or device_id tag was read and OK for a document without them.
     * Returns BAD for missing content, a parse failure, a start tag outside "startup", or a
     * response code other than 200.
     */
    public static ParseResult parseStartup(NetworkTask task, StartupConfig startup) {
        ParseResult result = ParseResult.BAD;
        final byte[] content = task.getResponse();

        if (content == null) {
            return ParseResult.BAD;
        }

        final ByteArrayInputStream stream = new ByteArrayInputStream(content);

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(stream, null);
            boolean startupData = false;
            boolean reportHost = false;
            boolean checkUpdatesHost = false;
            String text = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        if (parser.getName().equals("startup")) {
                            startupData = true;
                        }
                        // Any start tag seen before "startup" makes the whole result BAD, so
                        // "startup" must be the outer element.
                        if (!startupData) {
                            return ParseResult.BAD;
                        }
                        // An element without text gets "", not the text before its start tag.
                        text = "";
                        // The flags are set at a host's start tag and consumed at the next host
                        // end tag, which stores that host's text.
                        reportHost |= isHostOfType(parser, "report");
                        checkUpdatesHost |= isHostOfType(parser, "check_updates");
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        // Only the most recent text event is kept, and it is applied at the
                        // following end tag.
                        text = parser.getText();
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String name = parser.getName();
                        if (name.equals("uuid")) {
                            startup.setUuid(text);
                            result = ParseResult.SYNC;
                        } else if (name.equals("device_id")) {
                            startup.setDeviceId(text);
                            result = ParseResult.SYNC;
                        } else if (name.equals("host") && reportHost) {
                            // A trailing slash is added, so a host text "h" is stored as "h/".
                            startup.setReportUrl(text + "/");
                            reportHost = false;
                        } else if (name.equals("host") && checkUpdatesHost) {
                            startup.setCheckUpdatesUrl(text + "/");
                            checkUpdatesHost = false;
                        }
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure yields BAD. Values already written to startup stay set.
            return ParseResult.BAD;
        } finally {
            SystemHelper.closeStream(stream);
        }

        // The status check comes after parsing, so a non-200 response still updates startup but
        // reports BAD.
        if (HttpURLConnection.HTTP_OK != task.getResponseCode()) {
            result = ParseResult.BAD;
        } else if (result != ParseResult.SYNC) {
            result = ParseResult.OK;
        }

        return result;
    }
}
