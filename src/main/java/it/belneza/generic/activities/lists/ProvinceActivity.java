/*
 * Lists the provinces of one region, each with a count line, and opens CittaActivity for the
 * tapped province. The region code comes from the "regione" extra set by launch, or from saved
 * state after a restart. onCreate must set the layout before the list view is looked up, and must
 * set the region before loadProvinces runs its query. The adapter's cursor stays open until
 * onDestroy.
 */
package it.belneza.generic.activities.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class ProvinceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	
	public static void launch(Activity parent, String regione) {
		Intent intent = new Intent(parent, ProvinceActivity.class);
		intent.putExtra("regione", regione);
		parent.startActivity(intent);
	}
	
    /**
	 * Sets up the action bar navigation controls, showing the Up button.
	 */
	private void setupActionBar() {
        // Only the last call's value stays, so the Up arrow is shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
   	/**
   	 * AppCompatActivity has no list helpers, so this sets the adapter on the layout's list view.
   	 */
   	protected void setListAdapter(ListAdapter adapter) {
    	getListView().setAdapter(adapter);
    }

   	/**
   	 * Stays null if the intent has no extras; the query receives it as is.
   	 */
   	String region;
   	
	protected void loadProvinces() {		
		StationDatabase database = new StationDatabase();
		// Cursor columns as read below: 0 is the key kept as the row tag, 1 is the name shown, 2
		// is the count filled into the regioni_count text.
		CursorAdapter adapter = new CursorAdapter(this, database.getProvincesForRegion(this, region)) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(
						android.R.layout.simple_list_item_2, parent, false);
				return view;
			}
			
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
				((TextView) view.findViewById(android.R.id.text2)).setText(String.format(
						context.getString(R.string.regioni_count), cursor.getInt(2)));
				view.setTag(cursor.getString(0));				
			}
		};
		setListAdapter(adapter);
	}
	
	private ListView listView;
	
	protected ListView getListView() {
		// Looked up on first use and then cached; it is null until setContentView has run.
		if (listView == null)
			listView = (ListView) findViewById(android.R.id.list);
		return listView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);
		setupActionBar();
		getListView().setOnItemClickListener(this);
		setTitle(R.string.search_by_loc_provincia);
		// Saved state takes priority over the intent; both use the "regione" key.
		if (savedInstanceState != null)
			region = savedInstanceState.getString("regione");
		else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				region = bundle.getString("regione");
			}
		}
		loadProvinces();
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
		// Keeps the region so onCreate can reload the same list after a restart.
		outState.putString("regione", region);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// The tag is the column-0 key stored in bindView: the province code CittaActivity reads.
		Intent intent = new Intent(this, CittaActivity.class);
		intent.putExtra("provincia", (String) view.getTag());
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up button: navigate up one level in the application structure
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
