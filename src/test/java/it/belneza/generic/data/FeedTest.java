/*
 * Checks the feed download into StationDatabase against a local FeedServer used as the HTTP proxy.
 * The server holds either the station set named by feed.data or a small data file built by the
 * test. Downloads are triggered in two ways: start() reruns the application's onCreate, while the
 * data tests call BenzinaiDataService.updateStations directly and check its boolean result.
 * stored() then reads every station back, and the server's request log shows what was asked for.
 */
package it.belneza.generic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import feedstub.FeedServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.belneza.generic.Host;
import it.belneza.generic.PBApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context ctx = Host.context();
	private FeedServer server;

	/**
	 * Stops any running server first, so a test can swap in new data midway. The upgrade test sets
	 * minAppVersion to 2.0.
	 */
	private void serve(Path data, String minAppVersion) throws Exception {
		if (server != null)
			server.stop();
		server = FeedServer.start(data, minAppVersion);
		server.useAsProxy();
	}

	private static Path stations() {
		return Path.of(System.getProperty("feed.data"));
	}

	/** A data file with id, name, fuels and last_update of each row "id|name|fuels|date". */
	private Path data(String... rows) throws Exception {
		// Each row keeps its id, name, fuels and date and gets fixed coordinates 45.4, 9.1 and
		// status AP. Columns are tab-separated under a header line.
		List<String> lines = new ArrayList<String>(Arrays.asList("id\tlat\tlon\tname\tfuels\tlast_update\tstatus"));
		for (String row : rows) {
			String[] f = row.split("\\|");
			lines.add(f[0] + "\t45.4\t9.1\t" + f[1] + "\t" + f[2] + "\t" + f[3] + "\tAP");
		}
		Path file = folder.newFile().toPath();
		Files.write(file, lines);
		return file;
	}

	private List<Stazione> stored() {
		// The bounds cover the whole globe and the filter is ALL, so every stored station comes
		// back.
		return StationDatabase.getStationsInBounds(ctx, -90, 90, -180, 180, null, "ALL");
	}

	private void start(boolean onWifi) {
		Host.wifi(onWifi);
		Host.tasksInline();
		((PBApplication) ctx).onCreate();
		Host.idle();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(p);
	}

	@Test
	public void startOnWifiStoresTheFeedsStations() throws Exception {
		serve(stations(), null);
		start(true);
		assertEquals(31, stored().size());
		assertNull(StationDatabase.getStation(ctx, 1004)); // no metano
		Stazione s = StationDatabase.getStation(ctx, 1001);
		assertEquals("Stazione Loreto", s.name);
		assertTrue(s.hasBenzina && s.hasDiesel && s.hasGpl && s.hasMetano && !s.hasDieselSpeciale);
		assertEquals("2026-12-12 08:30:00", s.lastUpdate);
		assertEquals("02 2847316", s.phone);
		assertEquals("MI", s.district);
		assertEquals(2, s.photos);
		assertTrue(s.hasStreetView());
		assertEquals("135", s.svYaw);
		assertTrue(StationDatabase.getStation(ctx, 1012).onStrike);
	}

	@Test
	public void startOffWifiOrWithFreshDataDownloadsNothing() throws Exception {
		serve(stations(), null);
		start(false);
		assertEquals(0, stored().size());
		Stazione fresh = Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "AP");
		// A lastUpdate of now marks the local data as fresh, so starting on Wi-Fi sends no request
		// at all.
		fresh.lastUpdate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		StationDatabase.saveStation(ctx, fresh);
		start(true);
		assertEquals(1, stored().size());
		assertEquals(0, server.requests().size());
	}

	@Test
	public void updateStoresEveryBatch() throws Exception {
		String[] rows = new String[2600];
		// Every tenth row, 260 of the 2600, has fuels bd instead of bm and is not stored, leaving
		// 2600 - 260 = 2340. The server sees three requests for the 2600 rows.
		for (int i = 0; i < rows.length; i++)
			rows[i] = (i + 1) + "|S" + i + "|" + (i % 10 == 0 ? "bd" : "bm") + "|2026-12-01 10:00:00";
		serve(data(rows), null);
		assertTrue(BenzinaiDataService.updateStations(ctx));
		assertEquals(2340, stored().size());
		assertEquals(3, server.requests().size());
	}

	@Test
	public void secondUpdateStoresOnlyNewerStations() throws Exception {
		serve(data("1|Old|m|2026-12-01 10:00:00", "2|Two|m|2026-12-05 10:00:00"), null);
		assertTrue(BenzinaiDataService.updateStations(ctx));
		serve(data("1|Changed|m|2026-12-01 10:00:00", "2|Two|m|2026-12-05 10:00:00",
				"3|Three|m|2026-12-08 10:00:00"), null);
		assertTrue(BenzinaiDataService.updateStations(ctx));
		// The second update asks only for data from the newest stored date, 2026-12-05. Station 1,
		// whose date is older, therefore keeps its first name.
		assertTrue(server.requests().get(0).contains("upd_from=2026-12-05"));
		assertEquals("Three", StationDatabase.getStation(ctx, 3).name);
		assertEquals("Old", StationDatabase.getStation(ctx, 1).name);
	}

	@Test
	public void upgradeNoticeOrUnreachableFeedKeepsStoredData() throws Exception {
		StationDatabase.saveStation(ctx, Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "AP"));
		serve(stations(), "2.0");
		// Both the upgrade notice and an unreachable server make updateStations return false, and
		// the stored station is left as it was.
		assertFalse(BenzinaiDataService.updateStations(ctx));
		server.stop();
		assertFalse(BenzinaiDataService.updateStations(ctx));
		assertEquals(1, stored().size());
		assertEquals("Stazione 1", StationDatabase.getStation(ctx, 1).name);
	}

	@Test
	public void stationNotStoredIsFetchedAndStored() throws Exception {
		serve(stations(), null);
		StationRepository repository = new StationRepository(ctx);
		// getStationById fetches an id missing locally from the feed and saves it. An id the feed
		// lacks gives null and stores nothing.
		assertEquals("Shell Boccaleone", repository.getStationById(ctx, 1005).name);
		assertEquals("Bergamo", StationDatabase.getStation(ctx, 1005).cityName);
		assertNull(repository.getStationById(ctx, 999));
		assertEquals(1, stored().size());
	}
}
