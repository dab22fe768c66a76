/*
 * Concatenates several child adapters into one list, each preceded by a titled header row.
 * Positions are flattened section by section: one header, then that child's items. View type 0 is
 * for headers, and each child's types are shifted by a running offset so types from different
 * children never collide. Header rows report themselves as disabled.
 */
package it.belneza.generic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.belneza.gpl.R;

import java.util.ArrayList;
import java.util.List;

public class SectionedAdapter extends BaseAdapter {
	/**
	 * Headers use type 0, so child types start at 1.
	 */
	private static int headerViewType = 0;

	class Section {
		String title;
		Adapter adapter;

		Section(String title, Adapter adapter) {
			this.title = title;
			this.adapter = adapter;
		}
	}

	Context context;

	public SectionedAdapter(Context context) {
		super();
		this.context = context;
	}

	private final List<Section> sections = new ArrayList<Section>();

	/**
	 * Inflates the separator only when no view is recycled. The list recycles only views of the
	 * same type, so a reused convertView is always a header.
	 */
	protected View getHeaderView(String caption, int index, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_separator, null);
		}

		((TextView) convertView.findViewById(R.id.list_header_title))
				.setText(caption);

		return convertView;
	}

	/**
	 * Sections appear in the order they are added.
	 */
	public void addSection(String title, Adapter adapter) {
		sections.add(new Section(title, adapter));
	}

	@Override
	public int getCount() {
		// Each section counts one header plus its items; sections of 3 and 0 items give 4 + 1 = 5.
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1;
		return total;
	}

	@Override
	public Object getItem(int position) {
		// With sections of 2 and 3 items, position 4 skips the first section (size 3), becomes 1
		// and maps to item 0 of the second.
		for (Section section : this.sections) {
			// A header position returns the Section object itself, not a child item.
			if (position == 0)
				return (section);
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return (section.adapter.getItem(position - 1));
			position -= size;
		}
		return (null);
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

	@Override
	public int getItemViewType(int position) {
		// With children of 2 and 1 view types, the first child's types map to 1-2 and the second
		// child's type to 3.
		int typeOffset = headerViewType + 1;
		for (Section section : this.sections) {
			if (position == 0)
				return (headerViewType);
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return (typeOffset + section.adapter
						.getItemViewType(position - 1));
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		// Positions past the end get -1.
		return (-1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Section section : this.sections) {
			if (position == 0)
				return (getHeaderView(section.title, sectionIndex,
						convertView, parent));
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return (section.adapter.getView(position - 1, convertView,
						parent));

			position -= size;
			sectionIndex++;
		}
		return (null);
	}

	@Override
	public int getViewTypeCount() {
		// This is one type for headers plus the sum of every child's view type count.
		int total = 1;
		for (Section section : this.sections)
			total += section.adapter.getViewTypeCount();
		return (total);
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions past the end have type -1, so they report as enabled.
		return (getItemViewType(position) != headerViewType);
	}
}
