/*
 * Adapts a list of stations to rows of the nearest-stations layout. A row shows name, address,
 * city, the distance from the location given at construction, the company logo and a status
 * overlay. It also shows favourite, highway or maritime, and top-fuel badges. Inflated child views
 * are cached in a ViewHolder stored as the row's tag. bindView is public and takes the station
 * explicitly, while getView supplies getItem(position).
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
import it.belneza.generic.ui.widget.StatoView;
import it.belneza.gpl.R;

import java.util.List;

public class NearbyStationAdapter extends ArrayAdapter<Stazione> {
	/**
	 * Every row's distance label is measured from this single location, which is fixed when the
	 * adapter is constructed.
	 */
	Location location;

	public NearbyStationAdapter(Context context, int id, Location location) {
		super(context, id);
		this.location = location;
	}

	public NearbyStationAdapter(Context context, int id, Location location,
			List<Stazione> stations) {
		super(context, id, stations);
		this.location = location;
	}

	public View bindView(int position, View rowView, ViewGroup parent,
			Stazione station) {
		ViewHolder viewHolder = null;
		// A row is reused only when its tag is this adapter's ViewHolder; any other recycled view
		// is replaced by a fresh inflation. Passing parent with false takes layout params from the
		// list without attaching the row.
		if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater
					.inflate(R.layout.list_item_nearest, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
			viewHolder.addressView = (TextView) rowView
					.findViewById(R.id.indirizzo);
			viewHolder.cityView = (TextView) rowView.findViewById(R.id.citta);
			viewHolder.distanceView = (TextView) rowView
					.findViewById(R.id.distanza);
			viewHolder.favouriteView = (ImageView) rowView
					.findViewById(R.id.favourite);
			viewHolder.logoView = (ImageView) rowView.findViewById(R.id.logo);
			viewHolder.highwayView = (ImageView) rowView
					.findViewById(R.id.autostrada);
			viewHolder.topFuelView = (ImageView) rowView
					.findViewById(R.id.topfuel);
			viewHolder.promoView = (ImageView) rowView
					.findViewById(R.id.promozione);
			viewHolder.maritimeView = (ImageView) rowView
					.findViewById(R.id.marittimo);
			viewHolder.statusView = (StatoView) rowView
					.findViewById(R.id.strike);

			rowView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) rowView.getTag();

		// With a null station the row is returned unchanged, so a recycled row keeps whatever an
		// earlier binding wrote.
		if (station != null) {
			viewHolder.nameView.setText(station.name);
			viewHolder.addressView.setText(station.address);
			viewHolder.cityView.setText(station.cityName);
			viewHolder.distanceView.setText(station.getDistanceLabel(location));

			// Each badge is set to VISIBLE or GONE on every bind because recycled rows keep the
			// visibility from the previous station.
			if (station.isFavourite())
				viewHolder.favouriteView.setVisibility(View.VISIBLE);
			else
				viewHolder.favouriteView.setVisibility(View.GONE);

			// Highway takes precedence over maritime, so at most one of the two badges is visible.
			if (station.isHighway()) {
				viewHolder.highwayView.setVisibility(View.VISIBLE);
				viewHolder.maritimeView.setVisibility(View.GONE);
			} else {
				if (station.isMaritime()) {
					viewHolder.highwayView.setVisibility(View.GONE);
					viewHolder.maritimeView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.highwayView.setVisibility(View.GONE);
					viewHolder.maritimeView.setVisibility(View.GONE);
				}
			}

			if (station.isTopFuelWeb())
				viewHolder.topFuelView.setVisibility(View.VISIBLE);
			else
				viewHolder.topFuelView.setVisibility(View.GONE);
			// The promotion badge is hidden for every station.
			viewHolder.promoView.setVisibility(View.GONE);

			int iconId = Stazione.getCompanyIcon(station.getCompanyCode());
			viewHolder.logoView.setImageResource(iconId);

			// Resource id 0 removes any background, so no background carries over to this row.
			rowView.setBackgroundResource(0);

			// An open station hides the overlay; any other status is passed to the StatoView and
			// shown.
			if (station.getStatusType() == Stazione.StationStatus.APERTO)
				viewHolder.statusView.setVisibility(View.GONE);
			else {
				viewHolder.statusView.setStato(station.getStatusType());
				viewHolder.statusView.setVisibility(View.VISIBLE);
			}
		}

		return rowView;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		return bindView(position, rowView, parent, getItem(position));
	}

	static class ViewHolder {
		TextView nameView;
		TextView addressView;
		TextView cityView;
		TextView distanceView;
		ImageView logoView;
		ImageView favouriteView;
		public ImageView highwayView;
		public ImageView topFuelView;
		public ImageView promoView;
		public ImageView maritimeView;
		public StatoView statusView;
	}
}
