/*
 * Lets the user pick a place on a map, or only view one, and returns the choice to the caller.
 * onCreate reads the launch extras, sizes and configures the map, and builds a Play Services
 * location client. That client connects in onResume and disconnects in onPause. Location fixes,
 * the my-location button, marker drags and an incoming saved place each start a fourquare task.
 * The task fetches nearby venues off the UI thread, then fills the list and address label and
 * places a marker through SetLocation. Tapping that marker's info window sends a JSON place back
 * as the activity result.
 */
package net.mellato.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the Play Services connection and failure callback, the fused location
 * listener and the my-location button listener, so all of these events arrive on this one activity
 * instance.
 */
public class Location_Activity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener, LocationListener,GoogleMap.OnMyLocationButtonClickListener,OnMapReadyCallback  {
final String TAG = "Location_Activity";
	
	final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID"; // change your id
	final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET"; // change your secret
	/**
	 * Replaced with a new list by each finished venue search; the list row click handler reads
	 * positions from whatever list is current.
	 */
	private List<FoursquareVenue> venuesList = null;

	double lat = 13.755494  ;
	double lng = 100.502494;
	
	int Zoom_Level1 = 14;
	int Zoom_Level2 = 10;
	/**
	 * Set after the first location update, so onLocationChanged reacts to only one fix per
	 * activity instance.
	 */
	boolean first = false;
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Edit mode: true enables live location updates, the draggable marker, list selection and the
	 * returning info-window tap. Stays true when the activity is launched with no extras.
	 */
	private boolean edit_loc = true;
	private GoogleMap map;
	private MapFragment mapfragment;
	private Location mLastLocation;
	private FontAppTextView subhead_head_txt;
	private ImageView subhead_icon_main;
	private FontAppTextView c_address;
	private ListView listaddress;
	private MarkerOptions marker_me;
	Location Old_location = null ;
	private DisplayMetrics metrics;
	private GoogleApiClient mGoogleApiClient;
	private ImageView btn_right;
	private JSONObject json_obj;
	/**
	 * Only builds the client. Connecting is left to onResume, and onConnected runs once the
	 * connection succeeds.
	 */
	protected synchronized void buildGoogleApiClient() {
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	}
	
    /**
     * High-accuracy priority asks the fused provider for the most precise fixes it can give, at
     * the intervals set below.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
    .setInterval(10000)         // 10 seconds
    .setFastestInterval(5 * 1000)    // 5 seconds
    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            	
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		
 		// support-v4 r7 takes every <fragment> tag as its own Fragment unless a factory is already set; the map is a platform Fragment.
 		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
 			public View onCreateView(String name, Context context, android.util.AttributeSet attrs) { return null; }
 		});
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.menu_location);
 		
 		// When any extras are present, Bundle.getBoolean returns false for a missing "edit_loc",
 		// so the screen becomes view-only.
 		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			edit_loc = extras.getBoolean("edit_loc");
			String loc = extras.getString("loc");
            try {
	            // If "loc" is not valid JSON the exception is caught and json_obj stays null, so
	            // no initial search runs further down.
	            json_obj = new JSONObject(loc);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		// Runs before the map is set up, so the settings prompt can appear over the loading
		// screen.
		CheckLocation();
		
		mapfragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
	    metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    ViewGroup.LayoutParams params = mapfragment.getView().getLayoutParams();

	    // Map takes half of the screen height, in pixels
	    params.height = (int)(metrics.heightPixels*0.5);
	    
	    map = mapfragment.getMap();
        // With no map, SettingMap is skipped and every later map call is guarded by a null check.
        if (map == null) {
        	Config.LogE(TAG, "onCreate() map null");
        } else {
	    	SettingMap();
        }

        buildGoogleApiClient();
		
        subhead_head_txt = (FontAppTextView)findViewById(R.id.subhead_head_txt);
		subhead_head_txt.setText("Location");
	
		subhead_icon_main = (ImageView) findViewById(R.id.subhead_icon_main);
		subhead_icon_main.setVisibility(View.VISIBLE);
		// Gives press feedback by tinting the icon on ACTION_DOWN and clearing it on UP or CANCEL;
		// only ACTION_UP closes the screen.
		subhead_icon_main.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
					result = true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.setBackgroundColor(Color.TRANSPARENT);
					Location_Activity.this.finish();
					result = true;
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					v.setBackgroundColor(Color.TRANSPARENT);
					result = true;
					break;
				}
				}
				return result;

			}
		});
		
		listaddress = (ListView)findViewById(R.id.listaddress);
		c_address = (FontAppTextView)findViewById(R.id.c_address);
		btn_right = (ImageView)findViewById(R.id.btn_right);
		btn_right.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Returns RESULT_OK with an empty "location" string, which the caller receives in
				// place of a JSON place.
				Intent returnIntent = new Intent();
	            returnIntent.putExtra("location","");
	            Location_Activity.this.setResult(RESULT_OK, returnIntent);
	            Location_Activity.this.finish();
			}
		});
		// Every drag end starts a fresh venue search at the marker's new position. That search
		// redraws the marker through SetLocation.
		if (map != null) map.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener() { 
			
			  public void onMarkerDrag(Marker marker) { 
          } 
			  public void onMarkerDragEnd(Marker marker) {
				  // Look up nearby venues for the new marker position
				  fourquare foursquare = new fourquare(marker.getPosition().latitude,marker.getPosition().longitude);
				  foursquare.execute();
          } 
			  public void onMarkerDragStart(Marker marker) { 
          } 
				
			});
		
		// A saved place carrying a "name" is shown by searching around its stored lat/lng. A
		// missing or non-numeric coordinate throws JSONException and skips the search.
		if(json_obj != null ) {
			if(json_obj.has("name")) {
				try {
					fourquare foursquare = new fourquare(json_obj.getDouble("lat"),json_obj.getDouble("lng"));
					foursquare.execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
 	}
	
	/**
	 * Warns only when both the GPS and the network providers are off; an exception from either
	 * check counts as that provider being disabled.
	 */
	private void CheckLocation()
	{
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		   boolean gps_enabled = false;
		   boolean network_enabled = false;
		   
		   try {
		      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		   } catch(Exception ex) {}

		   try {
		      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		   } catch(Exception ex) {}

		   Config.LogE(TAG, "gps_enabled:" +gps_enabled+" network_enabled:"+network_enabled);
		   if(gps_enabled == false && network_enabled == false)
		   {
			       final Dialog mdialog =  alert.showAlertDialogOKButton(Location_Activity.this, getResources().getString(R.string.open_location_settings));
			       // The dialog's OK button is relabelled as Skip and only dismisses. The normally
			       // hidden cancel button becomes Config, which opens the system location
			       // settings.
			       FontAppButton skip = (FontAppButton)mdialog.findViewById(R.id.alert_btn_ok);
			       skip.setText(getResources().getString(R.string.btn_skip));
			       
			       FontAppButton config = (FontAppButton)mdialog.findViewById(R.id.alert_btn_cancel);
			       config.setVisibility(View.VISIBLE);
			       config.setText(getResources().getString(R.string.btn_config));
			       
			       skip.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View arg0) {
							mdialog.dismiss();
							
						}
					
					});
			       
			       config.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View arg0) {
							mdialog.dismiss();
							Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
							startActivity(myIntent);
							
						}
					
					});
			       
			 // Shown after both listeners are attached, so neither button can be tapped before it
			 // has a handler.
			 mdialog.show();
		   }
		   
	}
	
	private void SettingMap()
	{	
	        UiSettings uisetting = map.getUiSettings();
	        uisetting.setCompassEnabled(true);
	        uisetting.setRotateGesturesEnabled(true);
	        uisetting.setMyLocationButtonEnabled(true);
	        uisetting.setTiltGesturesEnabled(true);
	        uisetting.setMapToolbarEnabled(false);
	        
	        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	        
	        // Turns on the blue my-location dot and button. Clicks on that button reach
	        // onMyLocationButtonClick through the listener set below.
	        map.setMyLocationEnabled(true);
	        map.setOnMyLocationButtonClickListener(this);
    
	}
	
	/**
	 * Blocking HTTP GET; it must run off the main thread, as fourquare.doInBackground does.
	 */
	public static String makeCall(String url) {
		StringBuffer buffer_string = new StringBuffer(url);
		String replyString = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(buffer_string.toString());

		try {
			HttpResponse response = httpclient.execute(httpget);
			InputStream is = response.getEntity().getContent();

			BufferedInputStream bis = new BufferedInputStream(is);
			// Starts at 20 bytes and grows as bytes are appended one at a time from the buffered
			// stream.
			ByteArrayBuffer baf = new ByteArrayBuffer(20);

			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			// Decodes the bytes with the platform default charset.
			replyString = new String(baf.toByteArray());
		} catch (Exception e) {
			// Any failure is swallowed and the method returns "" (or whatever text was decoded),
			// so callers never receive null.
			e.printStackTrace();
		} finally {
			// Shuts down the client's connection manager on every path, so each call uses and
			// releases its own connections.
			httpclient.getConnectionManager().shutdown();
		}

		return replyString.trim();
	}
	
	/**
	 * Searches for venues around one coordinate pair. The network call runs in the background, and
	 * the list, label and map are updated on the UI thread.
	 */
	private class fourquare extends AsyncTask<Void, Void, Void> {

		String temp ;
		double mlat,mlng;
		private MyAdapter myAdapter;
		public fourquare(double lat,double lng) {
			mlat = lat;
			mlng = lng;
		}

		@Override
		protected Void doInBackground(Void... urls) {
			// The base URL can be overridden through the "mellato.foursquare" system property.
			// With the default coordinates the query ends in "&ll=13.755494,100.502494".
			temp = makeCall(System.getProperty("mellato.foursquare", "https://api.foursquare.com")+"/v2/venues/search?client_id="+CLIENT_ID+"&client_secret="+CLIENT_SECRET+"&v=20150515"+"&ll="+mlat+","+mlng);
			
			return null;

		}
		
		protected void onPreExecute() {

		}
		

		protected void onPostExecute(Void unused) {

			if(temp!=null){
    			// The list is replaced before parsing, so a failed or empty reply leaves an empty
    			// list rather than the previous results.
    			venuesList = new ArrayList<FoursquareVenue>();
    			try {
					JSONObject jsonObject = new JSONObject(temp);
					// Expects the shape {"response":{"venues":[...]}}; any other shape adds no
					// venues.
					if(jsonObject.has("response")&&jsonObject.getJSONObject("response").has("venues"))
					{
						  JSONArray jsonArray = jsonObject.getJSONObject("response")
					                .getJSONArray("venues");
						  if(jsonArray!=null&&jsonArray.length()>0)
					      {
							  for (int i = 0; i < jsonArray.length(); i++) {
								  FoursquareVenue obj = new FoursquareVenue();
					    	    	// Each field is copied only when it is present and not JSON
					    	    	// null, so a venue may lack any of them. "location" is stored
					    	    	// as the string form of its JSON value.
					    	    	if(jsonArray.getJSONObject(i).has("id")&&!jsonArray.getJSONObject(i).isNull("id"))
					    	    		obj.SetId(jsonArray.getJSONObject(i).getString("id"));
					    	    	if(jsonArray.getJSONObject(i).has("location")&&!jsonArray.getJSONObject(i).isNull("location"))
					    	    		obj.SetLocation(jsonArray.getJSONObject(i).getString("location"));
					    	    	if(jsonArray.getJSONObject(i).has("name")&&!jsonArray.getJSONObject(i).isNull("name"))
					    	    		obj.SetName(jsonArray.getJSONObject(i).getString("name"));
					    	    	if(jsonArray.getJSONObject(i).has("url")&&!jsonArray.getJSONObject(i).isNull("url"))
					    	    		obj.SetUrl(jsonArray.getJSONObject(i).getString("url"));
					    	    	
					    	    	venuesList.add(obj);
					    	    	     
								    }
						        }
    			
    					}
					
				} catch (Exception e) {
					e.printStackTrace();
		        }finally {
		        	
		        	if(venuesList==null)
	    	            return;
	    	        int total = venuesList.size();
	    	        // The label shows the first venue's name. On zero results it keeps its earlier
	    	        // text.
	    	        if(total>0){
	    	        	FoursquareVenue item = venuesList.get(0);

	    	        	if(item!=null)
	    	        	{
	    	        		c_address.setText(item.GetName());
	    	        		
	    	        	}
	    	            
	    	        }
	    	        }
			
    			// The adapter copies the list, so later changes to venuesList do not change the
    			// rows already shown.
    			myAdapter = new MyAdapter(
    					Location_Activity.this, venuesList);
			
				listaddress.setAdapter(myAdapter);
			
				// In view-only mode list rows cannot be tapped.
				if(edit_loc)
				{
					listaddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		        	public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
    		        	{
    		        		    FoursquareVenue  obj = venuesList.get(position);
    		        		    if(obj!=null)
    		        		    {
    		        		    	c_address.setText(obj.GetName());
    		        		    	
    		        		    	// Recentres the map and its marker on the tapped venue, while
    		        		    	// the label takes the venue's name.
    		        		    	SetLocation(obj.GetLat(),obj.GetLng());
    		        		    }
    		        		
    		        	
    	        }
    		        });
				}
				// Redraws the marker at the searched point. This runs after the list is bound,
				// including when no venues were found.
				SetLocation(mlat,mlng);

            }
			
		}

	}

	
	 /**
	  * Shows each venue's name in an addresslist_row view.
	  */
	 class MyAdapter extends BaseAdapter {

			
			/**
			 * Caches the row's text view so recycled rows skip findViewById.
			 */
			class ViewHolder {
				FontAppTextView name;
				
				
			}
			
			private List<FoursquareVenue> arrayListNames = new ArrayList<FoursquareVenue>();
			private LayoutInflater mInflater;

			public MyAdapter(Context context, List<FoursquareVenue> mfortunelist) {
				mInflater = LayoutInflater.from(context);
				arrayListNames.addAll(mfortunelist);
			}

			public int getCount() {
				return arrayListNames.size();
			}

			public Object getItem(int position) {
				return arrayListNames.get(position);
			}

			/**
			 * The row position doubles as the id, as venues carry no numeric key here.
			 */
			public long getItemId(int position) {
				return position;
			}

	
			public View getView(int pos, View convertView, ViewGroup parent)
			{
				ViewHolder holder;
				// A new row is inflated only when no recycled view is offered; otherwise the
				// holder is read from the view's tag.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.addresslist_row, null);
					holder = new ViewHolder();
				
					holder.name = (FontAppTextView) convertView.findViewById(R.id.place_name_item);
					
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				FoursquareVenue obj = arrayListNames.get(pos);
				
				if(obj.GetName()!=null)
					holder.name.setText(obj.GetName());
				
				return convertView;
			}
       }
	
	
	/**
	 * Clears everything on the map and draws a single marker at the given point. The marker
	 * snippet shows "lat,lng" and the camera zooms to level 14.
	 */
	public void SetLocation(double mlat , double mlng)
	{
		Config.LogE(TAG, "SetLocation("+mlat+","+mlng);
			if(map!=null)
			{
				// clear() removes every marker, so the map never holds more than one after this.
				map.clear();
				LatLng ml = new LatLng(mlat,mlng);
		    	
				
		    	MarkerOptions marker = new MarkerOptions()
				.position(ml)
				.title("Share")
				.draggable(edit_loc)
				.snippet(mlat+","+mlng)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				
				final Marker Mmarker = map.addMarker(marker);
				Mmarker.showInfoWindow();
				if(edit_loc)
				{
				// Replaces any earlier info-window listener. The m.equals check below ignores taps
				// on any other marker.
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					
					public void onInfoWindowClick(Marker m) {
						Config.LogE(TAG, "onInfoWindowClick");
						if(m.equals(Mmarker))
						{
							String adddress = c_address.getText().toString();
							// The place name comes from the address label. A blank label shows
							// "try again" and the screen stays open.
							if(adddress.trim().length()>0)
							{
								JSONObject object = new JSONObject();
				        		
				        		try {
				        			
									object.put("type", new Integer(1));
									object.put("name",adddress);
									// Uses the marker's current position, not the coordinates it
									// was created with.
									object.put("lat",new Double(m.getPosition().latitude));
									object.put("lng",new Double(m.getPosition().longitude));
									
									Intent returnIntent = new Intent();
					        		returnIntent.putExtra("location",object.toString());
					        		Location_Activity.this.setResult(RESULT_OK, returnIntent);
					        		Location_Activity.this.finish();
				        		} catch (JSONException e) {
				    				e.printStackTrace();
				    			
				           			Toast.makeText(getApplicationContext(),"try again", Toast.LENGTH_LONG).show();
				    			}
								
							}
							else
							{
								Toast.makeText(getApplicationContext(),"try again", Toast.LENGTH_LONG).show();
							}
						}
						
					}
					});
				}
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(ml, Zoom_Level1));

			}
	}
	
	
	/**
	 * Moves the camera to the point at the given zoom without touching markers.
	 */
	public void SetPointCenter(double mlat,double mlng,int zoom)
	{
			if(map!=null)
			{
				LatLng ml = new LatLng(mlat,mlng);
		    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(ml, zoom));
			}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Config.LogE(TAG, "onConnected");
		
		// In view-only mode no updates are requested, so onLocationChanged never fires.
		if(edit_loc)
		{
		 LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
		 // Reads the last known fix but does not start a search with it. Searches come from
		 // onLocationChanged.
		 mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
         if (mLastLocation != null) {
         }
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
		
	}

	
   @Override
public void onConnectionFailed(ConnectionResult arg0) {
	
	
}

	
 
    @Override
    public void onMapReady(GoogleMap map) {
    	// The parameter shadows the field, so this callback only logs and leaves the field map as
    	// set in onCreate.
    	Config.LogE(TAG, "onMapReady()");
        if (map == null) {
        	Config.LogE(TAG, "onMapReady() map null");
       }
    }

  
	@Override
	public boolean onMyLocationButtonClick() {
		Config.LogE(TAG, "onMyLocationButtonClick");
		
		// Needs mGoogleApiClient to be connected, as it is between onResume and onPause.
		if(edit_loc)
		{
			CheckLocation();
			// A null last fix, for example right after the providers are switched on, skips the
			// search.
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	         if (mLastLocation != null) {
	                double lat  = mLastLocation.getLatitude();
	                double lng = mLastLocation.getLongitude();
	                
	                fourquare foursquare = new fourquare(lat,lng);
					foursquare.execute();
	         }
		}
			// Returning false lets the map still run its default move to the user's position.
			return false;
		
	}

	@Override
	public void onLocationChanged(final Location location) {
		if(first != true)
		{
			if(map==null)
            {
				 Config.LogE(TAG, "onLocationChanged() map null");
            }
		// The first fix always triggers a search. The distance branch compares whole metres, so
		// 25.7 m becomes 25 and searches, while 20.9 m becomes 20 and does not.
		if(Old_location == null)
		{
			Config.LogD(TAG, "fourquare()");
			fourquare foursquare = new fourquare(location.getLatitude(),location.getLongitude());
			foursquare.execute();
			Old_location = location;
		}
		else if ((int) Old_location.distanceTo(location) > 20)
		{
				Config.LogD(TAG, "fourquare()");
			    fourquare foursquare = new fourquare(location.getLatitude(),location.getLongitude());
			    foursquare.execute();
			    Old_location = location;
		}
		else
		{
			Config.LogE(TAG, "rang<20");
		}
	 
		first = true;
		}
	}
	
	 @Override
	    protected void onResume() {
	        super.onResume();
	        // Connecting here pairs with the disconnect in onPause and leads to onConnected, which
	        // registers for location updates.
	        mGoogleApiClient.connect();
	    }
	    
	    @Override
		public void onPause()
	    {
	    super.onPause();
	    mGoogleApiClient.disconnect();
	    }

}
