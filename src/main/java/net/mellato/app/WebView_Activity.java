/*
 * Shows a web page in a WebView and keeps its own list of the requests made, so that going back
 * can repeat an earlier GET or form POST. The "web" extra gives the start URL and the "feed" extra
 * gives a key. onCreate uses that key to pick the request and to read the parameter name from
 * LoadConfig's service entry, with the phone or ssoid taken from MySession. Link clicks add to the
 * list through SaveHistory, the status and activity buttons reload through onClick, and
 * BackToListFortune removes entries from the list. The chrome client opens an image picker for
 * file inputs, and onActivityResult passes the picked image back to the page.
 */
package net.mellato.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.mellato.app.widget.FontAppButton;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebView_Activity extends Activity implements View.OnClickListener{
    /**
     * Request code for the image chooser; onActivityResult acts only on this code.
     */
    private final static int FILECHOOSER_RESULTCODE=2888;
    private final static int FILECHOOSER_RESULTCODE_KITKAT=2999;
    private final String TAG = WebView_Activity.class.getSimpleName();
    private WebView web;
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * Start URL from the "web" extra; the "feed" key in webkey picks the request branch and the
     * LoadConfig service entry used for its parameters.
     */
    private String mpic=null;
    private String webkey=null;

    private LoadConfig LoadC;
    private MySession mysession;
    /**
     * Pending file-input callback: set by openFileChooser, then given exactly one result and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<String[]> mUploadMessage2;
    /**
     * Target file for a camera shot, used as the result when the chooser returns no data URI.
     */
    private Uri mCapturedImageURI = null;
    /**
     * True while the status tab is selected; onClick sets it, and so does the "webview_get my own
     * post" branch.
     */
    private boolean Tab_Status=false;
    public Uri imageUri;
    WebView mWebviewPop;
    
    private LinearLayout Group_follow_fortune;
    private FontAppButton webview_btn_status,webview_btn_activity;
    boolean back_augerlist=false;
    /**
     * One entry per request made, in order; the last entry is the current page and the one before
     * it is what BackToListFortune reloads.
     */
    List<Web_History> MWeb_History;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        // Without extras nothing below runs, so web, LoadC, mysession and the history list stay
        // null.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	LoadC = new LoadConfig(this);
    		mysession = new MySession(this);
        	mpic = extras.getString("web");
        	webkey = extras.getString("feed");
        	MWeb_History = new ArrayList<Web_History>();

        	Group_follow_fortune = (LinearLayout) findViewById(R.id.Group_follow_fortune);
        	webview_btn_status = (FontAppButton)findViewById(R.id.webview_btn_status);
        	webview_btn_activity = (FontAppButton)findViewById(R.id.webview_btn_activity);
        	Group_follow_fortune.setVisibility(View.GONE);
        	//S: LoadWeb
    		runOnUiThread(new Runnable(){ 
    	        @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    	        public void run() {
    	            web = (WebView) findViewById(R.id.web);
    	            web.setScrollbarFadingEnabled(false);
    	            web.setHorizontalScrollBarEnabled(false);
    	        	web.getSettings().setJavaScriptEnabled(true);
    	        	// Passing true also clears the disk cache, so each opening fetches pages
    	        	// again.
    	        	web.clearCache(true);
    	        	web.getSettings().setAllowFileAccess(true);  
    	        	// API 19+ uses a hardware layer and API 11–18 a software layer; below 11 no
    	        	// layer type is set.
    	        	if(Build.VERSION.SDK_INT>=19){
    	        		web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	            } else if(Build.VERSION.SDK_INT>=11 && Build.VERSION.SDK_INT<19) { 
    	                // here you need lower API layer type i.e. 
    	            	web.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
    	            }
    	        	Config.LogD(TAG, "webkey:"+webkey);
    	        	// With a null key no page loads and neither client is attached, because both
    	        	// are set inside this block.
    	        	if(webkey!=null){
    		        	if(webkey.equals("webview augur profile")){  		        					        		
		        			// get starts as "?" so the query follows the phone path segment: phone
		        			// 0812 with parameter name "id" gives "/0812?id=0812", loaded as mpic
		        			// plus that.
		        			String get = "?";
		            		// Agents open their own profile by GET; other users POST their ssoid
		            		// to the profile of the phone held by the parent tab activity.
		            		if(mysession.getUserData().get("user_type").equals("agent")){
		            			//CONNECT: GET
		            			try {
			            			HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);				            			
			            			JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
			            			get = "/"+mysession.getUserData().get("phone")+get+fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("phone");
				            	} catch (JSONException ee) {ee.printStackTrace();} 			            			
		            			web.loadUrl(mpic+get);
		            			Config.LogD("web", mpic+get);
		            			Web_History object = new Web_History();
		            			object.setUrl(mpic+get);
		            			object.setMethod(Web_History.Method_GET);
	        					MWeb_History.add(object); 
		            		} else{
		            			//CONNECT: POST		            			
				            	try {
				                	HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);				            			
				            		JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
				            		// getParent() is the hosting tab activity; the path uses the
				            		// profile phone it returns, not the user's own.
				            		MainTab_Activity mm = (MainTab_Activity)getParent();				            		
				            		get = "/"+mm.getPhoneFortuneProfile()+get+fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("phone");
				            		// Form body "name=value": the name is the first entry of the
				            		// service's params array and the value is the session ssoid,
				            		// so params ["sid"] gives "sid=<ssoid>".
				            		String post = fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("ssoid");
				            		web.postUrl(mpic+get, EncodingUtils.getBytes(post, "UTF-8"));
				            		Web_History object = new Web_History();
				            		object.setUrl(mpic+get);
				            		object.setMethod(Web_History.Method_POST);
				            		// The body is stored, but BackToListFortune rebuilds it from
				            		// the session when it replays a POST.
				            		object.setContent(post);
				        			MWeb_History.add(object);
				            	} catch (JSONException ee) {
				        			ee.printStackTrace();
				        		}
		            		}    
    	        		}else if(webkey.equals("webview_list_augur")){
    	        			//CONNECT: POST
    	        			try {			            			
		            			HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);				            			
		            			JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
		        				String post = fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("ssoid");
		        				web.postUrl(mpic, EncodingUtils.getBytes(post, "UTF-8"));	        				
		        				Web_History object = new Web_History();
						        object.setUrl(mpic);
						        object.setMethod(Web_History.Method_POST);
						        object.setContent(post);
			        			MWeb_History.add(object);
			        			
			            	} catch (JSONException ee) {
			        			ee.printStackTrace();
			        		}    
    	        		}else if(webkey.equals("webview get post by follow")){
    	        			// This key and "webview_get my own post" show the status/activity tab
    	        			// bar and send its buttons to onClick; other keys leave the bar
    	        			// hidden.
    	        			Group_follow_fortune.setVisibility(View.VISIBLE);
    	        			webview_btn_status.setOnClickListener(WebView_Activity.this);
    	        			webview_btn_activity.setOnClickListener(WebView_Activity.this); 

    	        			//CONNECT: POST
    	        			try {			            			
		            			HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);				            			
		            			JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
		        				String post = fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("ssoid");
		        				web.postUrl(mpic, EncodingUtils.getBytes(post, "UTF-8"));	        				
		        				Web_History object = new Web_History();
						        object.setUrl(mpic);
						        object.setMethod(Web_History.Method_POST);
						        object.setContent(post);
			        			MWeb_History.add(object);			        		
			            	} catch (JSONException ee) {
			        			ee.printStackTrace();
			        		}    
    	        		}else if(webkey.equals("webview_get my own post")){
    	        			// Opens with the status tab marked as selected.
    	        			Tab_Status = true;
    	        			Group_follow_fortune.setVisibility(View.VISIBLE);
    	        			webview_btn_status.setOnClickListener(WebView_Activity.this);
    	        			webview_btn_activity.setOnClickListener(WebView_Activity.this); 

    	        			//CONNECT: POST
    	        			try {			            			
		            			HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);				            			
		            			JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
		        				String post = fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("ssoid");
		        				web.postUrl(mpic, EncodingUtils.getBytes(post, "UTF-8"));	        				
		        				Web_History object = new Web_History();
						        object.setUrl(mpic);
						        object.setMethod(Web_History.Method_POST);
						        object.setContent(post);
			        			MWeb_History.add(object);			        		
			            	} catch (JSONException ee) {
			        			ee.printStackTrace();
			        		}    
    	        		}else if(webkey.equals("zodiac")){    		             
	                        Config.LogD("webkey", webkey);
                        	web.loadUrl(mpic);
        					Web_History object = new Web_History();
	    	        		object.setUrl(mpic);
	    	        		object.setMethod(Web_History.Method_GET);
    	        			MWeb_History.add(object);
    	                }else if(webkey.equals("webview_promotion")){
    	                	web.loadUrl(mpic);
    	                	Web_History object = new Web_History();
	    	        		object.setUrl(mpic);
	    	        		object.setMethod(Web_History.Method_GET);
    	        			MWeb_History.add(object);
	    	            }
    	                
    	        		// The chrome client supplies file choosing and console logging.
    	        		web.setWebChromeClient(new MyWebViewClient());	
    	        		web.setWebViewClient(new WebViewClient(){        
    			        @Override        
    			        	public boolean shouldOverrideUrlLoading(WebView view, String url) {        
			        		if (url.startsWith( "https://m.facebook.com/sharer.php" ) || url.startsWith( "https://facebook.com/sharer.php" )) { 
			        			Intent i = new Intent(Intent.ACTION_VIEW);        
			        			i.setData(Uri.parse(url)); 
			        			startActivity(i); 
			        		}else{        
			        			view.loadUrl(url);   
			        			SaveHistory(url);
			        		}
			        		return true;        
			        	}
    			        @Override
    			        public void onPageFinished(WebView view, String url) {
    			            super.onPageFinished(view, url);
    			            Config.LogE("Dev", "url:"+url);
    			        }
    			    });
    	        	}
    	        }
    	    });//E: LoadWeb
        }
    }
    //R:Save History WebView
  	private void SaveHistory(String url){
  		// Each followed link adds a GET entry, so one click after the first POST makes the list
  		// size 2.
  		Web_History object = new Web_History();
    	object.setUrl(url);
    	object.setMethod(Web_History.Method_GET);
		MWeb_History.add(object);  
		
		//S:List Augur 
    	if(webkey.equals("webview_list_augur")){
			int total = MWeb_History.size();
			if(total>1){
				try{
					MainTab_Activity mm = (MainTab_Activity)getParent();
					mm.ChangeBtn_Main(total,WebView_Activity.this);
				}catch(Exception e){e.printStackTrace();}	
    		}else{
    			try{
    				MainTab_Activity mm = (MainTab_Activity)getParent();
    				mm.ChangeBtn_Main(total,WebView_Activity.this);
				}catch(Exception e){e.printStackTrace();}   
    		}  			
    	}
  	}
    @Override
    public void onBackPressed(){
        // Keeps the default behaviour, which finishes the activity; going back within the page is
        // done by BackToListFortune.
        super.onBackPressed();
    }
    
    public void showPicker(){
    	// Only logs.
    	Config.LogE("Dev", "showPicker");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
    	if(requestCode==FILECHOOSER_RESULTCODE){
    		// With no pending callback the result is dropped.
    		if (null == mUploadMessage) return;
    		Uri result=null;
    	    try {
    		    // On cancel the page gets null. When the intent carries no data URI, the camera
    		    // target file from openFileChooser is used instead.
    		    if (resultCode != RESULT_OK) {
    		        result = null;
    		    } else {
    		        // retrieve from the private variable if the intent is null or carries no data (the camera)
    		        result = intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData();
    		    }
    	    } catch(Exception e) {
    	    	Toast.makeText(getApplicationContext(), "activity :"+e,Toast.LENGTH_LONG).show();
    	    }
    	    // The callback is cleared after use, so a later result with no new request stops at
    	    // the null check above.
    	    mUploadMessage.onReceiveValue(result);
    		mUploadMessage = null;
    	}
    }
    
	private class MyWebViewClient extends WebChromeClient{		
		// For Android 3.0+
		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			Config.LogE("Dev", "Android 3.0+");
    		mUploadMessage = uploadMsg;
    		try{      
        		File imageStorageDir = new File(
        		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        		, "Horo_Cache");
        		if(!imageStorageDir.exists()){
        			imageStorageDir.mkdirs();
        		}
        		File file = new File(
        		imageStorageDir + File.separator + "IMG_"
        				+ String.valueOf(System.currentTimeMillis())
        		+ ".jpg");
        		// Kept in a field because the camera writes to EXTRA_OUTPUT and may return an
        		// intent without data.
        		mCapturedImageURI = Uri.fromFile(file); // save to the private variable
        	  
        		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        		captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        		final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        		i.addCategory(Intent.CATEGORY_OPENABLE);
        		i.setType("image/*");

        		// Create the chooser
        		Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        		// Add the camera options.
        		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });             
        		// If this fails, a toast shows the exception and mUploadMessage stays set without
        		// a result.
        		startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    		}catch(Exception e){
    			Toast.makeText(getBaseContext(), "Exception:"+e, Toast.LENGTH_LONG).show();
    		}
		}
     
		// For Android < 3.0
		public void openFileChooser(ValueCallback uploadMsg) {
			Config.LogE("Dev", "Android < 3.0");
			openFileChooser(uploadMsg, "");
		}
     
		/**
		 * This form drops capture and uses the two-argument path.
		 */
		public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
			Config.LogE("Dev", "other Android versions");
			openFileChooser(uploadMsg, acceptType);
		} 

		// Android 5.0+: the picked image goes back as a one-element array, or null when cancelled
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			openFileChooser(new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
				}
			}, "");
			return true;
		}
		
	    /**
	     * Only logs; the picker is not opened.
	     */
	    public void showFileChooser(ValueCallback uploadMsg, String acceptType, boolean captureEnabled) {
	    	Config.LogE("Dev", "showFileChooser 4.4");
         }
	  
		@Override
	    @SuppressWarnings("deprecation")
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	        onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
	        return true;
	    }
		 
	    @Override
	    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	    	Config.LogD("Dev", "Show console messages, sourceID: "+sourceID);
	    	Config.LogD("Dev", "Show console messages, lineNumber: "+lineNumber);
	    	Config.LogD("Dev", "Show console messages, Used for debugging: "+message);
	        if(message.equals("Uncaught TypeError: Object #<error> has no method 'indexOf'")){
	        }
	    }
	  }    
	 
    @Override
    public void onClick(View v) {
    	// Both buttons are disabled while one is handled and enabled again at the end. This all
    	// runs synchronously, so they come back as soon as the load has been started.
    	webview_btn_activity.setClickable(false);
    	webview_btn_status.setClickable(false);
    	// The activity tab GETs the server's "app" base joined to the path of the "webview_get
    	// activity" service, and records it as GET.
    	if(v.equals(webview_btn_activity)){
    		Tab_Status = false;
    		webview_btn_activity.setBackgroundResource(R.drawable.activity_black720x);
    		webview_btn_status.setBackgroundResource(R.drawable.status_white720x);
    		//CONNECT: GET
    		HashMap<String, String> fixedwebactivity = LoadC.getSERVICES("feed","webview_get activity");
        	web.loadUrl(LoadC.getSERVER().get("app")+fixedwebactivity.get("path"));
        	Web_History object = new Web_History();
        	object.setUrl(LoadC.getSERVER().get("app")+fixedwebactivity.get("path"));
        	object.setMethod(Web_History.Method_GET);
			MWeb_History.add(object);
    	}else if(v.equals(webview_btn_status)){
	    	// The status tab repeats the feed's ssoid POST to mpic and records it.
	    	Tab_Status = true;
	    	webview_btn_activity.setBackgroundResource(R.drawable.activity_white720x);
    		webview_btn_status.setBackgroundResource(R.drawable.status_black720x);	
    		//CONNECT: POST
	    	try {			            			
    			HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);				            			
    			JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
				String post = fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("ssoid");
				web.postUrl(mpic, EncodingUtils.getBytes(post, "UTF-8"));
				Web_History object = new Web_History();
				object.setUrl(mpic);
				object.setMethod(Web_History.Method_POST);
				object.setContent(post);
				MWeb_History.add(object);
			} catch (JSONException ee) {
    			ee.printStackTrace();
    		} 	    			   		     		
        }
    	webview_btn_activity.setClickable(true);
    	webview_btn_status.setClickable(true);
    }    
    
    //S:Go Back
    public void BackToListFortune(){
    	// When the WebView has no back history the activity finishes. Otherwise the app's own list
    	// drives the step back on API 19+, and the WebView's history drives it on older versions.
    	Config.LogD("web", "++++++++++++ BackToListFortune() ++++++++++++");
    	if(web.canGoBack()){
    		Config.LogD("web", "Can Go Back");
    		if(Build.VERSION.SDK_INT>18){
    			try {
	        		// The POST body is rebuilt from the session before the entry's method is
	        		// known; a parse failure skips the whole step back.
	        		HashMap<String, String> fixedwebprofile = LoadC.getSERVICES("feed",webkey);	        			
	        		JSONArray fixedwebprofile_params = new JSONObject(fixedwebprofile.get("params")).getJSONArray("params");
	    			String post = fixedwebprofile_params.optString(0)+"="+mysession.getUserData().get("ssoid");
	    			
	    			// Example: list [POST mpic, GET a, GET b] has size 3 and pre is index 1. GET a
	    			// is loaded, index 2 is removed, and [POST mpic, GET a] is left.
	    			if(MWeb_History.size() > 1){
		    			//GET URL
		    			int current = MWeb_History.size()-1;
		    			int pre = current-1;
		    			Web_History mobj = MWeb_History.get(pre);
		    			//PART REQUEST
		    			if(mobj.getMethod()==Web_History.Method_POST){
		    				//CONNECT: POST
		        			web.postUrl(mobj.getUrl(), EncodingUtils.getBytes(post, "UTF-8"));
		    			}else{
		    				//CONNECT: GET
		    				web.loadUrl(mobj.getUrl());
		    			}
		    			//REMOVE LIST
		    			MWeb_History.remove(current);
		    			// Clears the WebView's own history after the reload, so later steps back
		    			// rely on the app's list.
		    			web.clearHistory();
	    			}
	    		}catch (JSONException ee) {
	    			ee.printStackTrace();
	    		}	    		
    		}else{
    			// Below API 19 it goes back once, and once more if the URL is not yet mpic. Only
    			// one list entry is removed, and only when more than one is left.
    			web.goBack();
    			Config.LogD("web", "Go Back ");
				Config.LogD("web", "geturl:"+web.getUrl());
				if(!web.getUrl().equals(mpic)){
					web.goBack();
					Config.LogD("web", "Go Back ");
					Config.LogD("web", "geturl:"+web.getUrl());
				}	  
    			if(MWeb_History.size() > 1){
					//REMOVE LIST
	    			int current = MWeb_History.size()-1;	    			
					MWeb_History.remove(current);
				}
		        
    		}
    		//S:List Augur 
    		if(webkey.equals("webview_list_augur")){
				int total = MWeb_History.size();
				if(total<=1){
					try{
						MainTab_Activity mm = (MainTab_Activity)getParent();
						mm.ChangeBtn_Main(total,WebView_Activity.this);
					}catch(Exception e){e.printStackTrace();}
				}
		    }
    	}else{
    		finish();
    	}
    }
}
