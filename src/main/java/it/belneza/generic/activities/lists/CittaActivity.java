/*
 * Shows the cities of one province as a two-line list and opens a station list for the city that
 * is tapped. The province comes from the saved state or from the "provincia" intent extra, and it
 * is saved again under the same key. loadCities binds a database cursor to the list through a
 * CursorAdapter. Each row's tag holds the city name, and onItemClick turns that tag into a where
 * clause for InAreaActivity.
 */
package it.belneza.generic.activities.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.belneza.generic.data.StationDatabase;
import it.belneza.gpl.R;

/**
 * The list view is looked up lazily, so it can only be used after setContentView has run in
 * onCreate.
 */
public class CittaActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private ListView listView;

	String province;

	/**
	 * The calls leave the action bar with its home button enabled and the up arrow shown, because
	 * the last call sets home-as-up to true.
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void setListAdapter(ListAdapter adapter) {
		this.getListView().setAdapter(adapter);
	}

	/**
	 * The cursor's first column is used as the city name and as the row tag, and its second column
	 * is used as an int count.
	 */
	protected void loadCities() {
		StationDatabase database = new StationDatabase();

		CursorAdapter adapter = new CursorAdapter(this, database.getCityCountsForProvince(this, province)) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				// The row uses the platform two-line item layout, which gives the text1 and text2
				// views that bindView fills.
				final LayoutInflater layoutInflater = LayoutInflater.from(context);
				return layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {

				TextView text1 = (TextView)view.findViewById(android.R.id.text1);
				text1.setText(cursor.getString(0));

				TextView text2 = (TextView)view.findViewById(android.R.id.text2);
				// The count is put into the regioni_count format string, so a count of 3 is shown
				// as that string with 3 in place of its placeholder.
				text2.setText(String.format(context.getString(R.string.regioni_count), cursor.getInt(1)));

				// The tag keeps the raw name, and onItemClick reads it back because the click
				// gives only the view.
				view.setTag(cursor.getString(0));
			}
		};
		setListAdapter(adapter);

	}

	/**
	 * The first call caches the result of findViewById, so later calls skip the lookup.
	 */
	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView)findViewById(android.R.id.list);
		}
		return listView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before getListView, or findViewById would find no list.
		setContentView(android.R.layout.list_content);

		getListView().setOnItemClickListener(this);

		setupActionBar();
		setTitle(R.string.search_by_loc_citta);

		// Saved state wins over the launching intent, so a recreated activity keeps its province.
		// When neither holds one, province stays null and null is passed to the query.
		if (savedInstanceState != null) {
			province = savedInstanceState.getString("provincia");
		}
		else {
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				province = bundle.getString("provincia");
			}
		}

		loadCities();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter's cursor, and with it the database.
		((CursorAdapter) getListView().getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("provincia", province);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null tag skips the quoting and is formatted as the text null.
		String city = (String) view.getTag();
		// double single quotes so the name stays a valid SQL string literal
		if (city != null) {
			city = city.replace("'", "''");
		}
		// A tag of L'Aquila becomes the clause city_name = 'L''Aquila'.
		InAreaActivity.start(this, String.format("city_name = '%s'", city));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = true;
		switch (item.getItemId()) {
			// Navigates up to the declared parent activity instead of just finishing.
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				wasHandled = super.onOptionsItemSelected(item);
				break;
		}
		return wasHandled;
	}
}
