/*
 * Builds a list row whose two text views show a store name and phone from a string map and show a
 * short toast with the tapped text. Rows come either from inflate(), which expects the item
 * layout's root to be this class, or from the constructors, which all chain into the
 * three-argument one. That constructor inflates the child layout into this view, keeps the context
 * and looks up the two text views. setItem and onClick rely on that lookup having run first.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class ItemView_brand extends RelativeLayout  implements View.OnClickListener {
	private Context mcontext;               // 宣告mcontext，資料型態為Context
	public TextView store_name, store_phone;// 宣告TextView

	// 建立ItemView_brand方法，並傳入ViewGroup並設定為parent
	public static ItemView_brand inflate(ViewGroup parent) {
		// 取得itemview.xml，並放到layout中LayoutInflater
		ItemView_brand itemView = (ItemView_brand)
				LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_view, parent, false);
		// The cast above works only when the root element of item_view is this class; passing
		// false for attach leaves adding the row to the caller.
		return itemView;// 返回itemview.xml layout
	}

	// 建立ItemView_brand建構子
	public ItemView_brand(Context c) {
		this(c, null); // 使用this呼叫兩個參數的建構子
	}

	// 改寫ItemView_brand建構子，並傳入Context跟AttributeSet
	public ItemView_brand(Context context, AttributeSet attrs) {
		this(context, attrs, 0);// 使用this呼叫三個參數的建構子，並將defStyle設定為0
	}

	/**
	 * Inflating with attach set to true makes this view the parent of mylistview2's children,
	 * which is why setupChildren can find them with findViewById right after.
	 */
	public ItemView_brand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);// 呼叫父類別建構子並傳入context,attrs,defStyle

		//取得mylistview2.xml，並放到layout中
		LayoutInflater.from(context).inflate(R.layout.mylistview2, this, true);
		//將context傳入mcontext
		mcontext = context;
		// 設定子視圖，呼叫setupChildren方法
		setupChildren();
	}

	// 設定setupChildren方法
	private void setupChildren() {
		// 分別取得兩個TextView元件並設定onClick事件
		store_name = (TextView) findViewById(R.id.list_text1);
		store_phone = (TextView) findViewById(R.id.list_text2);
		// Both views share one listener, and onClick tells them apart by view id.
		store_name.setOnClickListener(this);
		store_phone.setOnClickListener(this);
	}

	//設定setItem方法，並傳入HashMap
	public void setItem(HashMap<String, String> item) {
		// 將值設定到TextView中
		store_name.setText(item.get("storeName"));
		store_phone.setText(item.get("storePhone"));
	}

	// 建立getStoreName方法，返回名稱
	public TextView getStoreName() {
		return store_name;
	}

	// 建立getStorePhone方法，返回電話號碼
	public TextView getStorePhone() {
		return store_phone;
	}

	/**
	 * The toast shows whatever text the view holds now, so it reflects the last setItem call; the
	 * cast needs the view to have been built with an Activity context, or it throws
	 * ClassCastException.
	 */
	@Override
	// 傳入View
	public void onClick(View v) {
		// 若點選的Id為list_text1
		if (v.getId() == R.id.list_text1) {
			// 產生Toast，並顯示店名
			Toast.makeText((Activity)mcontext, "你點選了店名:"+store_name.getText().toString(),
					Toast.LENGTH_SHORT).show();
		}
		// 若點選的Id為list_text2
		else if (v.getId() == R.id.list_text2) {
			// 產生Toast，並顯示店家電話
			Toast.makeText((Activity)mcontext, "你點選了店家電話:"+store_phone.getText().toString(),
					Toast.LENGTH_SHORT).show();
		}

	}
}
