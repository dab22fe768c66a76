/*
 * SAX handler that turns every station element into a Stazione filled from that element's
 * attributes. It collects the stations in document order in one list, and getStations returns that
 * same list. Elements with any other name are ignored, so the wrapper element and any nesting do
 * not matter. Read the list once parsing has finished.
 */
package it.belneza.generic.data.parser;

import com.google.android.gms.maps.model.LatLng;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import it.belneza.generic.data.Stazione;

import java.util.ArrayList;

/**
 * Reads the stations feed: one empty &lt;station&gt; element per station inside &lt;stations&gt;,
 * every field an attribute. A missing attribute leaves the field empty.
 */
public class FeedHandler extends DefaultHandler {

	private final ArrayList<Stazione> stations = new ArrayList<Stazione>();

	public ArrayList<Stazione> getStations() {
		return stations;
	}

	/**
	 * An absent attribute becomes the empty string, so text fields are never null.
	 */
	private static String text(Attributes attrs, String name) {
		String value = attrs.getValue(name);
		return value != null ? value : "";
	}

	/**
	 * An absent or empty attribute gives 0. Any other text must parse as a double, or parseDouble
	 * throws NumberFormatException, which ends the whole parse.
	 */
	private static double number(Attributes attrs, String name) {
		String value = attrs.getValue(name);
		return value == null || value.length() == 0 ? 0 : Double.parseDouble(value);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		// localName is empty when the parser is not namespace-aware, so qName is used in that
		// case.
		String name = localName != null && localName.length() > 0 ? localName : qName;
		if (!"station".equals(name)) {
			return;
		}
		Stazione s = new Stazione();
		// The value is parsed as a double and truncated, so an id of 12.0 gives 12.
		s.stationId = (int) number(attrs, "id");
		s.position = new LatLng(number(attrs, "lat"), number(attrs, "lon"));
		s.company = text(attrs, "company");
		s.name = text(attrs, "name");
		s.address = text(attrs, "address");
		s.cityName = text(attrs, "city");
		s.enableFuelFromCodes(text(attrs, "fuels"));
		s.lastUpdate = text(attrs, "last_update");
		s.type = text(attrs, "type");
		s.phone = text(attrs, "phone");
		s.district = text(attrs, "district");
		s.zip = text(attrs, "zip");
		s.user = text(attrs, "user");
		s.photos = (int) number(attrs, "photos");
		s.services = text(attrs, "services");
		s.orari = text(attrs, "orari");
		s.svLat = text(attrs, "sv_lat");
		s.svLon = text(attrs, "sv_lon");
		s.svYaw = text(attrs, "sv_yaw");
		s.svPitch = text(attrs, "sv_pitch");
		s.svZoom = text(attrs, "sv_zoom");
		s.status = text(attrs, "status");
		// Only the exact value 1 marks a strike. true, 0 or a missing attribute all give false.
		s.onStrike = "1".equals(attrs.getValue("onstrike"));
		s.tags = text(attrs, "tags");
		stations.add(s);
	}
}
