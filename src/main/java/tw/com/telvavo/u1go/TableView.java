package tw.com.telvavo.u1go;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list of table rows (BonusActivity's listView_Net and listView_U1): its adapter holds one
 * String[] a row. notifyDataSetChanged() redraws after the rows change.
 */
public class TableView extends ListView {

	public TableView(Context context) {
		super(context);
	}

	public void notifyDataSetChanged() {
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	public String[] getItem(int position) {
		return (String[]) getAdapter().getItem(position);
	}
}
