package tw.com.telvavo.u1go;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A list of table rows: each String[] is one row, its fields shown side by side in equal columns.
 * The rows list is the caller's; definedSetChanged() redraws after the caller changes it.
 */
public class TableView extends ListView {

	private List<String[]> rows;
	private TableAdapter adapter;

	public TableView(Context context, List<String[]> rows) {
		super(context);
		this.rows = rows;
		adapter = new TableAdapter();
		setAdapter(adapter);
	}

	public void definedSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public String[] getItem(int position) {
		return rows.get(position);
	}

	private class TableAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] row = rows.get(position);
			LinearLayout line = (LinearLayout)convertView;
			if (line == null || line.getChildCount() != row.length) {
				line = new LinearLayout(getContext());
				for (int i = 0; i < row.length; i++) {
					line.addView(new TextView(getContext()), new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
			}
			for (int i = 0; i < row.length; i++) {
				((TextView)line.getChildAt(i)).setText(row[i]);
			}
			return line;
		}
	}
}
