/*
 * Shows the signed-in user's call log, fetched from a configured web service with one row per
 * call, and filters the rows by user name as text is typed. Each onStart and each tap on the
 * refresh icon starts a RequestList task. The task shows a progress dialog and, off the main
 * thread, builds the request from the service config and the session's ssoid. Back on the main
 * thread it parses the reply into Calluser objects and installs a fresh MyAdapter. Error replies,
 * unparsable replies and a null response end in a no-button alert. The progress dialog, the
 * adapter and the alerts are built on getParent(), so this activity is expected to run inside a
 * parent activity.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppEditText;
import net.mellato.app.widget.FontAppTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistory extends Activity {
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Supplies the call-log endpoint to the task and the image server base to each list row.
	 */
	private LoadConfig LoadC;
	private MySession mysession;
    private MyAdapter adapter;
    private ListView list;
	private FontAppEditText edit_fortune;
	private ImageView listcall_refresh;
	private DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllist);
		// Relaxes the thread policy on API levels above 9, so StrictMode applies no penalty to
		// disk or network work done on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		LoadC = new LoadConfig(this);
		mysession = new MySession(this);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		list = (ListView)findViewById(R.id.listcallview);
		listcall_refresh = (ImageView)findViewById(R.id.listcall_refresh);
		edit_fortune = (FontAppEditText)findViewById(R.id.edit_fortune);
		
		// Each tap starts a new task; while a load runs, the non-cancelable progress dialog covers
		// the screen.
		listcall_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RequestList().execute();
			}
		});
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen reloads the log and replaces the
		// adapter.
		new RequestList().execute();
	}
	
	/**
	 * An AsyncTask instance can execute only once, so every load creates a new one; its fields
	 * carry the request parameters and the raw response from doInBackground to onPostExecute.
	 */
	private class RequestList extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private HashMap<String, String> fixedweb;
		private JSONArray params;
		/**
		 * Response map that onPostExecute reads through the keys Status_Http and Content_Http; it
		 * is null when FeedJson returned null.
		 */
		private HashMap<String, String> RequestList = new HashMap<String, String>();
		/**
		 * Request parameters: a single entry whose name comes from the service config and whose
		 * value is the session ssoid.
		 */
		HashMap<String, String> Values = new HashMap<String, String>();
		private ArrayList<Calluser> arrayListCall;

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(CallHistory.this.getParent());
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The service entry is looked up by group and name; the returned map provides the
			// params, web and path entries used below.
			fixedweb = LoadC.getSERVICES("call","get call log");
			try {
				// params holds JSON text whose agent_param array gives, at index 0, the name under
				// which the ssoid is sent; if parsing fails, the exception is only printed and the
				// request still goes out with Values empty.
				JSONObject values = new JSONObject(fixedweb.get("params"));
				this.params = values.getJSONArray("agent_param");
				Values.put(this.params.optString(0), mysession.getUserData().get("ssoid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The endpoint is web and path joined with no separator, so path has to carry any
			// slash the URL needs between them.
			RequestList = GetJson.FeedJson(fixedweb.get("web")+ fixedweb.get("path"), Values, null, 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The reply is applied only while the progress dialog is still showing; otherwise the
			// response is dropped without any alert.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
				if (RequestList != null) {
					// Success needs HTTP 200 and then result.code "0". Any other code shows
					// result.message, and a non-200 status or a body that does not parse shows the
					// status and body.
					if (RequestList.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						arrayListCall  = new ArrayList<Calluser>();
						try {
							JSONObject json_data = new JSONObject(RequestList.get("Content_Http"));
							// result and content are read with optString, which yields the JSON
							// text of the nested value, and are then reparsed; a missing key
							// yields an empty string, which fails to parse and lands in the catch
							// below.
							JSONObject result_json_data = new JSONObject(json_data.optString("result"));
							
							if (result_json_data.optString("code").equals("0")) {
								JSONArray calllog = new JSONArray(json_data.optString("content"));
								for (int index = 0; index < calllog.length(); index++) {
									JSONObject calllog_data = calllog.optJSONObject(index);
									Calluser object = new Calluser();
									// The null fallback leaves a field null when its key is
									// absent, while a JSON null value comes through as the text
									// "null", which getView checks for on durations.
									object.setCallName(calllog_data.optString("name", null));
									object.setCallSurname(calllog_data.optString("surname", null));
									object.setCallCaller(calllog_data.optString("caller", null));
									object.setCallCreatedTime(calllog_data.optString("create_time", null));
									object.setCallRating(calllog_data.optString("user_rating", null));
									object.setCallDuration(calllog_data.optString("call_duration", null));
									object.setCallStatus(calllog_data.optString("status", null));
									object.setCallUserName(calllog_data.optString("username", null));
									arrayListCall.add(object);			
								}
								// A non-null adapter means an earlier load already attached the
								// text watcher, and this check, made before the field is replaced,
								// keeps a single watcher on the box.
								boolean watched = adapter != null;
								// The new adapter starts with the full list, so text already in
								// the filter box is not reapplied until it changes.
								adapter = new MyAdapter(getParent(),arrayListCall);
								list.setAdapter(adapter);
							
								// The watcher reads the adapter field when the text changes, so the
								// one added on the first load filters whichever list was loaded last.
								if (!watched) edit_fortune.addTextChangedListener(new TextWatcher() {
									public void afterTextChanged(Editable s) {
									}
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									}
									public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
										// Filtering runs on the filter's worker thread, and the
										// result reaches the list through publishResults.
										adapter.getFilter().filter(cs.toString());
									}
								});
								
							}else{
								alert.showAlertDialogNoButton(CallHistory.this.getParent(),result_json_data.optString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							alert.showAlertDialogNoButton(CallHistory.this.getParent(), RequestList.get("Status_Http")+ "\n" + RequestList.get("Content_Http"));
						}
					} else {
						alert.showAlertDialogNoButton(CallHistory.this.getParent(), RequestList.get("Status_Http")+ "\n" + RequestList.get("Content_Http"));
					}
				} else {
					// A null result from FeedJson is reported with the cn_error text rather than
					// with a status and body.
					alert.showAlertDialogNoButton(CallHistory.this.getParent(), getResources().getString(R.string.cn_error));
				}
			}
		}
	}
	
	/**
	 * Backs the call list with two lists: mDatabaseOfNames keeps every call as loaded, and
	 * arrayListNames holds the rows shown, which each filter result replaces. Both start as new
	 * lists filled from the passed list, so later additions to that list do not reach the adapter.
	 */
	class MyAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private List<Calluser> arrayListNames = new ArrayList<Calluser>();
		private List<Calluser> mDatabaseOfNames = new ArrayList<Calluser>();

		public MyAdapter(Context context, List<Calluser> arrayListCall) {
			mInflater = LayoutInflater.from(context);
			arrayListNames.addAll(arrayListCall);
			mDatabaseOfNames.addAll(arrayListCall);
			imageLoader = new ImageLoader(CallHistory.this);
		}

		@Override
		public int getCount() {
			return arrayListNames.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayListNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position in the currently shown list, so the same call can get a
			// different id after filtering.
			return position;
		}
		/**
		 * Caches a row's views so they are looked up once per inflated row and fetched from the
		 * view tag when the row is reused.
		 */
		class ViewHolder {
			FontAppTextView calllog_name;
			CircleImageView calllog_pic;
			ImageView calllog_error;
			FontAppTextView calllog_time;
			FontAppTextView calllog_timeused;
			RatingBar calllog_rating;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.calllog_row,null);
				holder = new ViewHolder();
				holder.calllog_name = (FontAppTextView)convertView.findViewById(R.id.calllog_name);
				holder.calllog_pic = (CircleImageView)convertView.findViewById(R.id.calllog_pic);
				holder.calllog_error = (ImageView)convertView.findViewById(R.id.calllog_error);

				holder.calllog_time = (FontAppTextView)convertView.findViewById(R.id.calllog_time);
				holder.calllog_timeused = (FontAppTextView)convertView.findViewById(R.id.calllog_timeused);
				holder.calllog_rating = (RatingBar)convertView.findViewById(R.id.calllog_rating);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Calluser calllog = (Calluser) getItem(pos);
			String myname = null;
			if (calllog.getCallUserName() != null) {
				myname = calllog.getCallUserName();
			}
			// A null, empty or whitespace-only username shows the placeholder Unknow.
			if (myname != null && myname.trim().length() != 0) {
				holder.calllog_name.setText(myname);
			} else { holder.calllog_name.setText("Unknow"); }
			
			if (calllog.getCallCreatedTime() != null) {
				// The time is formatted by Config.getDateTimeShow; a missing time clears the text,
				// so a recycled row does not keep an older value.
				holder.calllog_time.setText(Config.getDateTimeShow(calllog.getCallCreatedTime()));
			} else { holder.calllog_time.setText(""); }
			

			// The picture URL is the server's app base, then /account/userImage/, then the caller
			// value; a caller of 42 gives the app base followed by /account/userImage/42.
			imageLoader.DisplayImage(LoadC.getSERVER().get("app")+"/account/userImage/"+calllog.getCallCaller(), holder.calllog_pic);

			// Recycled rows may still show views a previous row turned on, so the rating and error
			// icon are hidden first and each status branch turns on what it needs.
			holder.calllog_rating.setVisibility(View.GONE);
			holder.calllog_error.setVisibility(View.GONE);
			

			// invite, answered, disconnected, rejected and misscalled show the error icon and hide
			// the duration, while endcall and timeup show the duration and rating; any other
			// status keeps both icon and rating hidden and leaves the duration view as it was.
			if (calllog.getCallStatus().equals("invite")) {
				holder.calllog_error.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.GONE);
			} else if (calllog.getCallStatus().equals("answered")) {
				holder.calllog_error.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.GONE);
			} else if (calllog.getCallStatus().equals("disconnected")) {
				holder.calllog_error.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.GONE);
			} else if (calllog.getCallStatus().equals("rejected")) {
				holder.calllog_error.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.GONE);
			} else if (calllog.getCallStatus().equals("endcall")) {
				// The text "null" is shown as 00:00:00; any other duration text is shown as
				// received.
				holder.calllog_timeused.setText(calllog.getCallDuration().equals("null") ? "00:00:00" : calllog.getCallDuration());
				holder.calllog_rating.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.VISIBLE);
				try{
					// The rating must parse as an integer star count: "4" gives 4 stars, while
					// "4.5", null or "null" throws, and the catch sets 0.
					holder.calllog_rating.setRating(Integer.parseInt(calllog.getCallRating()));
				} catch (Exception e) {
					e.printStackTrace();
					holder.calllog_rating.setRating(0.0f);
				}
				
			} else if (calllog.getCallStatus().equals("misscalled")) {
				holder.calllog_error.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.GONE);
			} else if (calllog.getCallStatus().equals("timeup")) {
				holder.calllog_timeused.setText(calllog.getCallDuration().equals("null") ? "00:00:00" : calllog.getCallDuration());
				holder.calllog_rating.setVisibility(View.VISIBLE);
				holder.calllog_timeused.setVisibility(View.VISIBLE);
				try{
					holder.calllog_rating.setRating(Integer.parseInt(calllog.getCallRating()));
				} catch (Exception e) {
					e.printStackTrace();
					holder.calllog_rating.setRating(0.0f);
				}
			}		

			return convertView;
		}

		@Override
		public Filter getFilter() {
			// Each call builds a new Filter that reads the two lists of this adapter.
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// The result is applied on the UI thread, where the list reads arrayListNames.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							arrayListNames = (List<Calluser>) results.values; // has
																				// the
																				// filtered
																				// values
							adapter.notifyDataSetChanged(); // notifies the
															// data with new
															// filtered values
						}
					});
				}
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
					List<Calluser> FilteredArrayNames = new ArrayList<Calluser>();
					// match the constraint against user names, case-insensitively
					if (constraint != null && constraint.toString().length() > 0) {
						constraint = constraint.toString().toLowerCase();
						for (int i = 0; i < mDatabaseOfNames.size(); i++) {
							String dataNames = mDatabaseOfNames.get(i).getCallUserName();
							if (dataNames != null && dataNames.toLowerCase().contains(constraint.toString()))  {
								FilteredArrayNames.add(mDatabaseOfNames.get(i));
							}
						}
						results.count = FilteredArrayNames.size();
						results.values = FilteredArrayNames;
					} else {
						synchronized(this){
							// The full list object itself becomes the shown list, so clearing the
							// query brings back every call in load order.
							results.values = mDatabaseOfNames;
							results.count = mDatabaseOfNames.size();
						}
					}
					return results;
				}
			};
			return filter;
		}
	}
	
}
