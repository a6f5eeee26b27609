/*
 * Shows a report form prefilled with the signed-in user's username and email from MySession, a
 * spinner of titles from a string array, a tappable phone line and an OK button. Tapping OK runs
 * CheckForm, which checks the email, then the detail text, then the chosen title, and starts the
 * inner Forum task only when all pass. Forum looks up the report service through LoadConfig, maps
 * the four values onto the parameter names that config lists, posts them with GetJson.FeedJson off
 * the main thread, and on a result code of 0 shows a toast and closes the screen. Every other
 * outcome shows the status or message in an alert.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppEditText;
import net.mellato.app.widget.FontAppSpinner;
import net.mellato.app.widget.FontAppTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum_Activity extends Activity implements View.OnClickListener{

	
	private LinearLayout forum_layout_bgwhite;
	private FontAppTextView forum_tel;
	private Spinner forum_title;
	private FontAppEditText forum_username_getname,forum_profile_getemail,forum_getforum;
	
	private FontAppButton form_forum_OK;

	/**
	 * Created in onCreate and read again by Forum's constructor for the service config, so a Forum
	 * task can only be built after onCreate has run.
	 */
	private LoadConfig LoadC;
	AlertDialogManager alert = new AlertDialogManager();
	private MySession mysession;
	
	/**
	 * Holds the spinner's currently selected text, written by onItemSelected and read by
	 * CheckForm.
	 */
	String type;
	/**
	 * email and detail are copied from the edit texts at each CheckForm call rather than kept in
	 * sync as the user types.
	 */
	String email;
	String detail;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {   
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_forum);
       
        // Both helpers take this activity as context; the next steps read the session's profile
        // map, so they must exist before the fields are filled.
        LoadC = new LoadConfig(Forum_Activity.this);
		mysession = new MySession(Forum_Activity.this);//for session
		
		forum_layout_bgwhite=(LinearLayout) findViewById(R.id.forum_layout_bgwhite);

		form_forum_OK=(FontAppButton) findViewById(R.id.form_forum_OK);
		// This listener stays registered, so the margin is recomputed on every layout pass. It is
		// set only when it changed, since setting it lays the screen out again.
		form_forum_OK.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// place the button so it overlaps the bottom edge of the white panel by half its height
				 int margintop =(int) (forum_layout_bgwhite.getHeight()-(form_forum_OK.getHeight()*0.5));
				  
				 FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) form_forum_OK.getLayoutParams();
				 if (lp.topMargin == margintop) return;
				 lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			     lp.setMargins(0, margintop, 0, 0);
				 form_forum_OK.setLayoutParams(lp);
				
			}
		});
        
		forum_title = (Spinner) findViewById(R.id.forum_title);
		forum_title.setPrompt(getResources().getString(R.string.forum_title_prompt));
		
		forum_username_getname=(FontAppEditText) findViewById(R.id.forum_username_getname);
		// Prefills from the stored profile map; the user can still edit both fields, and CheckForm
		// sends the edited text.
		forum_username_getname.setText(mysession.getUserProfile().get("username"));
		
		forum_profile_getemail=(FontAppEditText) findViewById(R.id.forum_profile_getemail);
		forum_getforum=(FontAppEditText) findViewById(R.id.forum_getforum);
		forum_profile_getemail.setText(mysession.getUserProfile().get("email"));
		
		// The adapter is built from the forum_title_arrays entries and the custom_spinner row
		// layout, so the spinner items are exactly those strings in that order.
		FontAppSpinner adapter = new FontAppSpinner(Forum_Activity.this, R.layout.custom_spinner,
				Arrays.asList(getResources().getStringArray(R.array.forum_title_arrays)));
		forum_title.setAdapter(adapter);
		
		
        forum_tel=(FontAppTextView) findViewById(R.id.forum_tel);
        // Wrapping the text in u tags and parsing it with Html.fromHtml makes the phone line show
        // underlined.
        forum_tel.setText(Html.fromHtml("<u>"+ getResources().getString(R.string.form_forum_tel) +"</u>"));
        // The activity handles clicks for both the phone line and the OK button, and onClick tells
        // them apart by comparing the clicked view.
        forum_tel.setOnClickListener(this);
        form_forum_OK.setOnClickListener(this);
        
        forum_title.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                 // Reads the text of the selected item rather than using pos, so what gets sent is
                 // the displayed title string.
                 type=forum_title.getSelectedItem().toString();
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

	@Override
	public void onClick(View v) {
		// View does not override equals, so this is an identity check against the exact views
		// registered in onCreate.
		if(v.equals(forum_tel)){
			// ACTION_CALL places the call directly without the dialer step, and Android only
			// allows it when the app holds the CALL_PHONE permission.
			Intent phoneIntent = new Intent(Intent.ACTION_CALL);
    		phoneIntent.setData(Uri.parse("tel:020000000"));
            startActivity(phoneIntent);
		}else if(v.equals(form_forum_OK)){
			CheckForm();
		}
		
	}
	
	
	private void CheckForm() {
		email=forum_profile_getemail.getText().toString();
		detail=forum_getforum.getText().toString();
		
		if(email.isEmpty()){
			alert.showAlertDialogNoButton(Forum_Activity.this,getResources().getString(R.string.forum_profile_getemail_alert));
		}else if((isEmailValid(email))){
			  if(detail.isEmpty()){
				  alert.showAlertDialogNoButton(Forum_Activity.this,getResources().getString(R.string.forum_getforum_alert));
			 }else{
				 if(type.isEmpty()){
					 alert.showAlertDialogNoButton(Forum_Activity.this,getResources().getString(R.string.forum_title_alert));
				 }else{
					 // Takes the ssoid from the session's user data, not from the profile map, and
					 // passes it along with the edited title, detail and email in constructor
					 // order.
					 new Forum(mysession.getUserData().get("ssoid"),type,detail,email).execute();
				 }
			 }
			
		}else{
			alert.showAlertDialogNoButton(Forum_Activity.this,getResources().getString(R.string.forum_profile_getemail_alert2));
		}
		
	}
	
    /**
     * Uses the platform EMAIL_ADDRESS pattern with matches, so the whole string must fit the
     * pattern and any leading or trailing space makes it fail.
     */
    boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	
	/**
	 * The constructor prepares the request on the UI thread, doInBackground makes only the network
	 * call, and onPostExecute handles the response back on the UI thread.
	 */
	private class Forum extends AsyncTask<Void, Void, Void> { 

            /**
             * Holds the response map from GetJson.FeedJson, read for its Status_Http and
             * Content_Http entries; it stays the initial empty map until doInBackground replaces
             * it.
             */
            private HashMap<String, String> Forum = new HashMap<String, String>();
            HashMap<String, String> Values = new HashMap<String, String>();
            private HashMap<String, String> fixedweb;
            private ProgressDialog pDialog;
            private JSONArray params;
            
            /**
             * The config's params entry is a JSON string whose user_param array names the request
             * fields in order: index 0 gets ssoid, 1 title, 2 detail and 3 email. For example,
             * with user_param ["a","b","c","d"], Values becomes {a=ssoid, b=title, c=detail,
             * d=email}; optString gives an empty name for an index the array lacks.
             */
            public Forum(String ssoid, String title,String detail, String email) {
            	fixedweb = LoadC.getSERVICES("report","send report");
            	try {
					params=new JSONObject(fixedweb.get("params")).getJSONArray("user_param");
					Values.put(params.optString(0),ssoid);
					Values.put(params.optString(1),title);
					Values.put(params.optString(2),detail);
					Values.put(params.optString(3),email);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
			}

			@Override
            protected void onPreExecute()
            {
                    pDialog = new ProgressDialog(Forum_Activity.this);
                    pDialog.setMessage(getResources().getString(R.string.pleasewait));
                    pDialog.setIndeterminate(true);
                    // The back key cannot dismiss the dialog while the request is running.
                    pDialog.setCancelable(false);
                    pDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                     
                    
                    // The URL is the config's web value joined directly to its path value, with no
                    // separator added.
                    Forum = GetJson.FeedJson(fixedweb.get("web")+fixedweb.get("path"),Values,null,1);
                          
                    return null;
            }

			@Override
            protected void onPostExecute(Void unused)
            {

                    // The response is handled only while the dialog is still showing; if it is
                    // already gone, nothing else happens.
                    if(pDialog.isShowing())
                    {
                            pDialog.dismiss();
 
                            if (Forum != null) {
                            	
                            	// Status_Http holds the HTTP status as a string, so it is compared
                            	// with the text 200 built from HTTP_OK.
                            	if(Forum.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
                            		try {
										final JSONObject json_data=new JSONObject(Forum.get("Content_Http"));
										// The result member is itself parsed as a JSON object, and
										// a code of the string 0 marks success.
										JSONObject result_json_data=new JSONObject(json_data.optString("result"));
	                            		
	                            		if(result_json_data.optString("code").equals("0")){
	                            			Toast.makeText(getApplicationContext(), getResources().getString(R.string.forum_send_success), Toast.LENGTH_LONG).show();
	                            		    finish();
	                            		}else{
	                            			
	                            			alert.showAlertDialogNoButton(Forum_Activity.this,result_json_data.optString("message"));
	                            		}
									} catch (JSONException e) {
										e.printStackTrace();
										// A body that is not the expected JSON is shown raw
										// together with its status.
										alert.showAlertDialogNoButton(Forum_Activity.this,Forum.get("Status_Http")+"\n"+Forum.get("Content_Http"));
									}

                               
                            	}else{
                            		alert.showAlertDialogNoButton(Forum_Activity.this,Forum.get("Status_Http")+"\n"+Forum.get("Content_Http"));
                            	}
                               
                            }else{
                           	 // A null map from FeedJson is reported with the generic connection
                           	 // error text.
                           	 alert.showAlertDialogNoButton(Forum_Activity.this,getResources().getString(R.string.cn_error));
                            	
                            }
                           


                    }

            }

    }
	
}
