/*
 * Finds the apps that can navigate to a coordinate and lets the user pick one. findNavigators
 * probes the package manager with four view intents and collects every match as a NavigatorItem.
 * Two of the intents name an explicit activity, one uses a navigation URI scheme and one uses a
 * geo URI. Matches from the last two are skipped when their label is already present, and the list
 * is then sorted by label. showNavigatorChooser starts the app directly when there is exactly one
 * match, and otherwise shows a dialog of labels and icons.
 */
package it.belneza.generic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.belneza.gpl.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NavigatorChooser {

	/**
	 * One launchable choice: the intent is already pinned to a single component, so starting it
	 * opens that app without the system chooser.
	 */
	public static class NavigatorItem {
		public Intent intent;
		public String label;
		public Drawable icon;
	}

	private static NavigatorItem createNavigatorItem(ResolveInfo resolveInfo,
			Intent intent, PackageManager pManager) {
		NavigatorItem app = new NavigatorItem();
		// cloneFilter copies the action, data, type and categories but no extras; setClassName
		// then pins the copy to the resolved activity.
		app.intent = intent.cloneFilter();
		app.intent.setClassName(resolveInfo.activityInfo.packageName,
				resolveInfo.activityInfo.name);
		// This label is shown in the dialog and is also the key for duplicate checks and sorting.
		app.label = resolveInfo.loadLabel(pManager).toString();
		app.icon = resolveInfo.loadIcon(pManager);
		return app;
	}

	public static void showNavigatorChooser(final Context context,
			double latitude, double longitude) {

		final List<NavigatorItem> navigators = findNavigators(context,
				latitude, longitude);
		// findNavigators returns null when the context has no package manager, so that case also
		// ends here silently.
		if (navigators == null || navigators.size() == 0)
			return; // no navigator available

		// If the direct start throws, the exception is swallowed and flow falls through to the
		// dialog, which then lists the single entry.
		if (navigators.size() == 1)
			try {
				context.startActivity(navigators.get(0).intent);
				return; // only one available, run it
			} catch (Exception ex) {

			}

		// Each getView call inflates a new row and puts the app icon to the left of its label.
		ListAdapter adapter = new ArrayAdapter<NavigatorItem>(context,
				R.layout.alert_customlist, android.R.id.text1, navigators) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// setting the label and icon for every item in the list
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = vi.inflate(R.layout.alert_customlist, null);

				TextView label = (TextView) view
						.findViewById(R.id.alert_customtext);
				label.setText(navigators.get(position).label);
				// setCompoundDrawables draws nothing unless bounds are already set, so the icon
				// gets its intrinsic size; a 48x48 icon gets bounds (0,0,48,48).
				navigators
						.get(position)
						.icon
						.setBounds(
								0,
								0,
								navigators.get(position).icon
										.getIntrinsicWidth(),
								navigators.get(position).icon
										.getIntrinsicHeight());
				label.setCompoundDrawables(navigators.get(position).icon, null,
						null, null);
				return view;
			}
		};

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		// The click position indexes the same navigators list that backs the adapter, so rows and
		// intents line up. The dialog is dismissed only after a successful start and stays open if
		// starting fails.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				try {
					context.startActivity(navigators.get(position).intent);
					dialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).setIcon(R.drawable.menu_gps).setTitle(R.string.select_navigator).show();
	}

	public static void navigateTo(final Context context, LatLng location) {

		showNavigatorChooser(context, location.latitude, location.longitude);

	}

	/**
	 * The coordinates only fill the probe URIs, and just the size of the list is used here.
	 */
	public static boolean hasNavigator(final Context context) {

		final List<NavigatorItem> navigators = findNavigators(context, 0.0, 0.0);
		return context.getPackageManager() != null
				&& navigators.size() > 0;
	}

	/**
	 * Compares labels case-insensitively, so "Maps" and "maps" count as the same app. It returns
	 * false for a null or empty list or a null item.
	 */
	private static boolean containsLabel(List<NavigatorItem> navigators,
			NavigatorItem item) {
		if (navigators == null || navigators.size() <= 0 || item == null)
			return false;

		for (NavigatorItem navig : navigators) {
			if (navig.label.equalsIgnoreCase(item.label))
				return true;
		}
		return false;
	}

	/**
	 * The probe order matters: the two explicit probes add every match unconditionally. The later
	 * probes only add labels not yet present, so earlier entries win over later duplicates.
	 */
	private static List<NavigatorItem> findNavigators(final Context context,
			double latitude, double longitude) {
		List<NavigatorItem> appsFound = new ArrayList<NavigatorItem>();

		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
			return null;

		List<ResolveInfo> resolveInfoList;

		// google earth
		Intent intentEarth = new Intent();
		// An explicit component with ACTION_VIEW resolves only when that package is installed; the
		// geo URI centres at 0,0 and puts the target in q.
		intentEarth.setClassName("com.google.earth",
				"com.google.earth.EarthActivity");
		intentEarth.setAction(Intent.ACTION_VIEW);
		intentEarth.setData(Uri.parse(String.format(
				"geo:0,0?q=%s,%s", latitude, longitude)));
		resolveInfoList = packageManager.queryIntentActivities(intentEarth,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfoList.size() > 0) {
			for (ResolveInfo resolveInfo : resolveInfoList) {
				appsFound.add(createNavigatorItem(resolveInfo, intentEarth,
						packageManager));
			}
		}

		// sygic
		Intent intentSygic = new Intent();
		intentSygic.setClassName("com.sygic.aura",
				"com.sygic.aura.SygicNaviActivity");
		intentSygic.setAction(Intent.ACTION_VIEW);
		// This URI puts longitude before latitude, pipe-separated: lat 45.1 and lon 9.2 give
		// ".../coordinate|9.2|45.1|drive".
		intentSygic
				.setData(Uri
						.parse(String
								.format("http://com.sygic.aura/coordinate|%s|%s|drive",
										longitude, latitude)));
		resolveInfoList = packageManager.queryIntentActivities(intentSygic,
				PackageManager.MATCH_DEFAULT_ONLY);

		// add to list
		if (resolveInfoList.size() > 0) {
			for (ResolveInfo resolveInfo : resolveInfoList) {
				appsFound.add(createNavigatorItem(resolveInfo, intentSygic,
						packageManager));
			}
		}

		// An implicit intent, so any installed activity that handles this scheme can match.
		final Intent intentNavigation = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(
						"google.navigation:q=%s,%s", latitude, longitude)));

		resolveInfoList = packageManager.queryIntentActivities(intentNavigation,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfoList.size() > 0) {
			for (ResolveInfo resolveInfo : resolveInfoList) {
				// Matches from this one package are excluded from this probe only.
				if (!resolveInfo.activityInfo.packageName
						.equals("com.tomtom.gplay.navapp")) {
					NavigatorItem app = createNavigatorItem(resolveInfo,
							intentNavigation, packageManager);
					if (!containsLabel(appsFound, app))
						appsFound.add(app);
				}
			}
		}

		// The broad geo probe with zoom 15; most map apps that resolve here are dropped if their
		// label was already found.
		final Intent intentGeo = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String
						.format("geo:%s,%s?z=15", latitude, longitude)));

		resolveInfoList = packageManager.queryIntentActivities(intentGeo,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfoList.size() > 0) {
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if (!containsLabel(appsFound, createNavigatorItem(resolveInfo,
						intentGeo, packageManager))) {
					appsFound.add(createNavigatorItem(resolveInfo, intentGeo,
							packageManager));
				}
			}
		}

		// String.compareTo is case-sensitive, so capitalised labels sort first; "Zeta" comes
		// before "alpha".
		Collections.sort(appsFound, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareLabels((NavigatorItem) o1, (NavigatorItem) o2);
			}

			private int compareLabels(NavigatorItem lhs, NavigatorItem rhs) {
				return lhs.label.compareTo(rhs.label);
			}
		});
		return appsFound;
	}
}
