/*
 * Lists every region with a count line and, on a tap, opens ProvinceActivity for that region.
 * onCreate sets the layout, wires the click listener and loads the list from a cursor that stays
 * open until onDestroy closes it.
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

public class RegionsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
  
    /**
	 * Sets up the action bar navigation controls, showing the Up button.
	 */
	private void setupActionBar() {
        // Only the last call's value stays, so the Up arrow is shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
   	protected void setListAdapter(ListAdapter adapter) {
    	getListView().setAdapter(adapter);
    }
	
	protected void loadRegions() {		
		StationDatabase database = new StationDatabase();
		// Columns as read in bindView: 0 is the region key stored as the row tag, 1 is the region
		// name, 2 is the count filled into the regioni_count text.
		CursorAdapter adapter = new CursorAdapter(this, database.getRegionCounts(this)) {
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
	
	/**
	 * Looked up on first use and then cached; it is null until setContentView has run, so onCreate
	 * sets the layout first.
	 */
	protected ListView getListView() {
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
		setTitle(R.string.search_by_loc_regione);
		// onDestroy casts the list's adapter to CursorAdapter, which relies on this call having
		// set one.
		loadRegions();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter's cursor, and with it the database.
		((CursorAdapter) getListView().getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// The tag set in bindView is the region key, sent as the "regione" extra that
		// ProvinceActivity reads.
		ProvinceActivity.launch(this, (String) view.getTag());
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
