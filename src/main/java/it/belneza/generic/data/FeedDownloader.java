/*
 * Downloads station data as XML over HTTP and turns it into Stazione objects through FeedHandler.
 * Two URL builders produce a paged area query and a single-station query, both carrying the device
 * info fragment and the network type. parseFeed runs the SAX parse for one URL and turns any
 * failure into null. downloadUpdatedStations loops pages of 1000 until one comes back short, and
 * the whole result is null if any page fails.
 */
package it.belneza.generic.data;

import android.util.Log;

import it.belneza.generic.data.parser.FeedHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FeedDownloader {
    public static Stazione fetchStation(int stationId, String deviceInfo, boolean onWifi) {
        String feedUrl = buildStationUrl(stationId, deviceInfo, onWifi);

        List<Stazione> list = parseFeed(feedUrl);
        // Null when the request or parse fails, or when the feed holds no station; otherwise the
        // first parsed entry.
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    private static String buildFeedUrl(int offset, int count, String deviceInfo,
                                       boolean wifi, String updatedSince, String queryFilter) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://www.belneza.it/xml/?min_lat&min_long=&max_lat=&max_long=");
        // queryFilter and deviceInfo are appended as given, so they must already be URL-encoded
        // key=value pairs.
        sb.append("&").append(queryFilter);

        if (wifi)
            sb.append("&network=wifi");
        else
            sb.append("&network=mobile");

        sb.append("&offset=").append(offset);
        sb.append("&limit=").append(count);
        sb.append("&prices=0");
        sb.append("&").append(deviceInfo);
        sb.append("&upd_from=").append(updatedSince);

        return sb.toString();
    }

    /**
     * Every exception, network or XML, is logged and turned into null, so callers cannot tell an
     * error from other nulls by type.
     */
    private static ArrayList<Stazione> parseFeed(String feedUrlString) {
        ArrayList<Stazione> list;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            URL feedUrl = new URL(feedUrlString);

            FeedHandler feedHandler = new FeedHandler();
            reader.setContentHandler(feedHandler);
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream in = feedUrl.openStream()) {
                reader.parse(new InputSource(in));
            }

            list = feedHandler.getStations();
        } catch (Exception e) {
            Log.w("BenzinaiAdapter", "XML Pasing Excpetion = " + e);
            list = null;
        }
        return list;
    }

    /**
     * A null first batch skips the loop and returns null.
     */
    public static ArrayList<Stazione> downloadUpdatedStations(String updatedSince, String deviceInfo, boolean wifi, String queryFilter) {
        int offset = 0;
        final int count = 1000;

        //download first batch
        ArrayList<Stazione> result = parseFeed(buildFeedUrl(offset, count, deviceInfo, wifi, updatedSince, queryFilter));

        ArrayList<Stazione> batch = result;
        //download further batches
        while (batch != null && batch.size() >= count) {
            offset += count;
            batch = parseFeed(buildFeedUrl(offset, count, deviceInfo, wifi, updatedSince, queryFilter));
            // A failed batch fails the whole download, so no partial list is taken as complete.
            if (batch == null) {
                result = null;
                break;
            }
            result.addAll(batch);
        }

        if (result != null) {
            Log.v(StationRepository.TAG, String.format("Downloaded %d items from the feeds updated since %s",
                    result.size(),
                    updatedSince));
        } else {
            Log.d(StationRepository.TAG, "Couldn't download items from the feeds");
        }

        return result;
    }

    private static String buildStationUrl(int stationId, String deviceInfo, boolean onWifi) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://www.belneza.it/xml/?id=");
        sb.append(stationId);
        sb.append("&prices=0&").append(deviceInfo);

        if (onWifi)
            sb.append("&network=wifi");
        else
            sb.append("&network=mobile");

        return sb.toString();
    }
}
