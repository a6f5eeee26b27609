/*
 * Builds the package list from the JSON strings that InAppBilling.getSkuDetails returns, keeping
 * each one's productId, title and price in a Package, and starts a purchase of that id when a row
 * is tapped. The packages list is filled once in onCreate and shared by the adapter and the click
 * listener, so a row position picks the same Package in both. The purchase result only picks which
 * message dialog appears.
 */
package net.mellato.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.vending.billing.InAppBilling;

import java.util.ArrayList;
import java.util.List;

import net.mellato.app.widget.FontAppTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member tab 4 (CallList sends a member without credit here): the packages the store sells. A tap
 * asks the store to buy it; the answer is shown and nothing is credited here.
 */
public class InAppBillingActivity extends Activity {
	private static final String TAG = "InAppBillingActivity";
	AlertDialogManager alert = new AlertDialogManager();
	private InAppBilling billing;
	private List<Package> packages = new ArrayList<Package>();
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inappbilling);
		billing = new InAppBilling();
		// A detail string that is not valid JSON is printed and skipped, so the list can hold
		// fewer rows than the store answered; a missing field becomes an empty string through
		// optString.
		for (String sku : billing.getSkuDetails()) {
			try {
				JSONObject sku_data = new JSONObject(sku);
				Package object = new Package();
				object.SetId(sku_data.optString("productId"));
				object.SetName(sku_data.optString("title"));
				object.SetPrice(sku_data.optString("price"));
				packages.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		list = (ListView) findViewById(R.id.inappbilling_list);
		// The adapter keeps this same list object, not a copy, so the positions the click listener
		// receives line up with the shown rows.
		list.setAdapter(new MyAdapter(this, packages));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Package p = packages.get(position);
				Config.LogD(TAG, "buy:" + p.GetId());
				// As tab content, dialogs need the tab host's window.
				Activity host = (getParent() != null) ? getParent() : InAppBillingActivity.this;
				// Any result other than RESULT_OK, whatever its value, shows the unpaid message.
				if (billing.purchase(p.GetId()) == InAppBilling.RESULT_OK) {
					alert.showAlertDialogNoButton(host, getResources().getString(R.string.billing_paid));
				} else {
					alert.showAlertDialogNoButton(host, getResources().getString(R.string.billing_unpaid));
				}
			}
		});
	}

	/**
	 * Binds each Package to a row of inappbilling_row, showing its name and price; the item id is
	 * simply the position.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Package> items;

		public MyAdapter(Context context, List<Package> items) {
			mInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as tag, so findViewById runs only once
			// per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.inappbilling_row, null);
				holder = new ViewHolder();
				holder.inappbilling_name = (FontAppTextView) convertView.findViewById(R.id.inappbilling_name);
				holder.inappbilling_price = (FontAppTextView) convertView.findViewById(R.id.inappbilling_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.inappbilling_name.setText(items.get(pos).GetName());
			holder.inappbilling_price.setText(items.get(pos).GetPrice());
			return convertView;
		}

		class ViewHolder {
			FontAppTextView inappbilling_name, inappbilling_price;
		}
	}
}
