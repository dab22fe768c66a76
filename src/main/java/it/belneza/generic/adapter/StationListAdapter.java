/*
 * Adapts a list of stations to station-list rows showing name, address, city and company logo. The
 * distance appears only when a location was supplied. Inflated child views are cached in a
 * ViewHolder stored as the row's tag.
 */
package it.belneza.generic.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;

import java.util.List;

public class StationListAdapter extends ArrayAdapter<Stazione> {
	Location location;

	public StationListAdapter(Context context, List<Stazione> stations,
			Location location) {
		// R.id.name is the text view ArrayAdapter would fill by default; getView fills every field
		// itself.
		super(context, R.layout.list_item_station, R.id.name, stations);
		this.location = location;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		Stazione station = getItem(position);

		ViewHolder viewHolder = null;
		// Any recycled row came from this method, so its tag always holds a ViewHolder.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater
					.inflate(R.layout.list_item_station, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
			viewHolder.addressView = (TextView) rowView
					.findViewById(R.id.indirizzo);
			viewHolder.cityView = (TextView) rowView.findViewById(R.id.citta);
			viewHolder.distanceView = (TextView) rowView
					.findViewById(R.id.distanza);
			viewHolder.logoView = (ImageView) rowView.findViewById(R.id.logo);

			// The location is fixed per adapter, so hiding the distance once at inflation holds
			// for every later reuse of the row.
			if (location == null)
				viewHolder.distanceView.setVisibility(View.INVISIBLE);

			rowView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) rowView.getTag();

		if (station != null) {
			viewHolder.nameView.setText(station.name);
			viewHolder.addressView.setText(station.address);
			viewHolder.cityView.setText(station.cityName);
			// Without a location the distance text is never set, and the view stays invisible from
			// inflation.
			if (location != null)
				viewHolder.distanceView.setText(station
						.getDistanceLabel(location));

			int iconId = Stazione.getCompanyIcon(station.getCompanyCode());
			viewHolder.logoView.setImageResource(iconId);
		}

		return rowView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView addressView;
		TextView cityView;
		TextView distanceView;
		ImageView logoView;
	}
}
