/*
 * Turns each PreferenceActivity header into a two-line row, filling text1 with its title and text2
 * with its summary, both resolved through the context's resources, and reusing a recycled row when
 * the list passes one.
 */
package com.weltero.tpcontrol.preference;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the settings headers, each as its title with its summary below (the summary line is
 * hidden when a header has none).
 */
public class HeaderAdapter extends ArrayAdapter<Header> {
	private final LayoutInflater inflater;

	public HeaderAdapter(Context context, List<Header> headers) {
		// The layout id 0 is not used by getView, which inflates its own rows.
		super(context, 0, headers);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The parent supplies layout params, but attachToRoot stays false because the list
			// attaches the row itself.
			view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Header header = getItem(position);
		TextView title = (TextView) view.findViewById(android.R.id.text1);
		TextView summary = (TextView) view.findViewById(android.R.id.text2);
		title.setText(header.getTitle(getContext().getResources()));
		CharSequence summaryText = header.getSummary(getContext().getResources());
		if (TextUtils.isEmpty(summaryText)) {
			summary.setVisibility(View.GONE);
		} else {
			summary.setVisibility(View.VISIBLE);
			summary.setText(summaryText);
		}
		return view;
	}
}
