/*
 * Feeds a list of string maps into list rows: each row is an ItemView_brand view, reused when the
 * list passes one back, and the map at that position is handed to it to fill.
 */
package tw.com.telvavo.u1go;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class UserCustomAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	@SuppressWarnings("unused")
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>>list_item;
	Context context;
    int layoutResourceId;
	
	public UserCustomAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		super(context, 0, list);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows come from this same method, so the cast holds; a null convertView means a
		// new row must be inflated.
		ItemView_brand itemView = (ItemView_brand) convertView;
		if (itemView == null) {
			itemView = ItemView_brand.inflate(parent);
		}
		itemView.setItem(getItem(position));
		return itemView;
	}
	
	public final class ViewHolder {
        public TextView store_name;
        public TextView store_phone;
    }
	
}
