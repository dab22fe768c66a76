/*
 * Checks StationDetails and PhotoActivity against a local feed stub that serves the station data
 * named by the feed.data system property. setUp starts the stub and routes HTTP through it as a
 * proxy, so feed lookups and image downloads reach it and its request log can be asserted.
 * tearDown stops the stub and clears the proxy properties. Stations are either stored locally
 * through Host.store or, for ids such as 1001 and 1002, served only by the feed.
 */
package it.belneza.generic.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import feedstub.FeedServer;
import it.belneza.generic.Host;
import it.belneza.generic.data.StationDatabase;
import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;

import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class StationDetailsTest {
	private FeedServer feed;

	@Before
	public void setUp() throws Exception {
		Host.tasksInline();
		Host.wifi(true);
		feed = FeedServer.start(Path.of(System.getProperty("feed.data")), null);
		feed.useAsProxy();
	}

	@After
	public void tearDown() {
		feed.stop();
		// System properties are process-wide, so without this the proxy settings would reach later
		// tests after the stub has stopped.
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(p);
	}

	/**
	 * Goes through StationDetails.start from a plain caller activity and replays the intent it
	 * fired. This way the test covers the extras that start() puts in, not hand-made ones.
	 */
	private static StationDetails open(int stationId) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		StationDetails.start(caller, stationId, 3);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		StationDetails details = Robolectric.buildActivity(StationDetails.class, intent).setup().get();
		Host.idle();
		return details;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s in all, idling Host on each round so work posted
	 * back to the main thread can set the drawable. Fails if no drawable arrives.
	 */
	private static void awaitImage(ImageView view) throws InterruptedException {
		for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertNotNull("image not loaded", view.getDrawable());
	}

	@Test
	public void storedStationShowsItsFieldsAndFavouriteToggleIsStored() {
		Stazione s = Host.station(5, 45.46, 9.19, "Q8", "MI", "Milano", "TC");
		s.type = "A1a";
		s.services = "sc";
		s.orari = "6-22";
		s.phone = "02 123";
		s.hasDiesel = true;
		Host.store(s);

		StationDetails details = open(5);
		// The ids and the expected texts pair up by index. The services row joins two service
		// strings with a comma, and with only hasDiesel set the fuels row still reads diesel,
		// metano.
		int[] ids = { R.id.name, R.id.company, R.id.indirizzo, R.id.autostrada, R.id.carburanti, R.id.servizi, R.id.orari, R.id.telefono };
		String[] shown = { "Stazione 5", s.getCompanyDisplayName(), "Via 5 - Milano", "A1 Milano - Napoli", "diesel, metano",
				details.getString(R.string.service_cs) + ", " + details.getString(R.string.service_notturno), "6-22", "02 123" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], text(details, ids[i]));
		assertEquals(View.VISIBLE, details.findViewById(R.id.strike).getVisibility());
		// A stored station with no street-view fields hides the street-view image.
		assertEquals(View.GONE, details.findViewById(R.id.streetview).getVisibility());

		// The favourite item toggles: the first click stores station 5 as the only favourite, and
		// the second removes it.
		shadowOf(details).clickMenuItem(R.id.MENU_FAVOURITE);
		assertEquals(5, StationDatabase.getFavourites(Host.context()).get(0).stationId);
		shadowOf(details).clickMenuItem(R.id.MENU_FAVOURITE);
		assertTrue(StationDatabase.getFavourites(Host.context()).isEmpty());
	}

	@Test
	public void stationNotStoredComesFromFeed() {
		StationDetails details = open(1002);
		assertEquals("Distributore Solari", text(details, R.id.name));
		// Id 1002 is not stored, so the details come from a feed request for that id, and the
		// fetched station is then saved locally.
		assertTrue(feed.requests().get(0).startsWith("http://www.belneza.it/xml/?id=1002&"));
		assertEquals("Distributore Solari", StationDatabase.getStation(Host.context(), 1002).name);
	}

	@Test
	public void unknownIdClosesWithMessage() {
		StationDetails details = open(9999);
		assertEquals(details.getString(R.string.details_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
	}

	@Test
	public void photosThumbnailsLoad() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Stazione s = Host.station(1001, 45.4781, 9.2054, "AG", "MI", "Milano", "AP");
		// photos = 2 gives two thumbnail views, each filled from one of the station's thumbnail
		// URLs.
		s.photos = 2;
		PhotoActivity.start(caller, s, "Foto", null);
		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();

		assertEquals("Foto", photos.getTitle().toString());
		LinearLayout thumbnails = (LinearLayout) photos.findViewById(R.id.photos);
		assertEquals(2, thumbnails.getChildCount());
		awaitImage((ImageView) thumbnails.getChildAt(0));
		awaitImage((ImageView) thumbnails.getChildAt(1));
		assertTrue(feed.requests().contains(s.getThumbnailUrl(1)));
	}

	@Test
	public void streetViewLoadsForStationWithStreetViewFields() throws Exception {
		StationDetails details = open(1001);
		ImageView streetView = (ImageView) details.findViewById(R.id.streetview);
		assertEquals(View.VISIBLE, streetView.getVisibility());
		awaitImage(streetView);
		// The street-view request is sized to the ImageView's width and height and uses the
		// location and heading that the feed holds for station 1001.
		assertTrue(feed.requests().contains(String.format(
				"https://maps.googleapis.com/maps/api/streetview?size=%dx%d&location=45.4783,9.2057&heading=135&pitch=0",
				streetView.getWidth(), streetView.getHeight())));
	}
}
