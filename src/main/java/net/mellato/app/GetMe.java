/*
 * Refreshes the signed-in user's contact record in the background and stores it in the session.
 * onPreExecute picks the single_user or single_agent contact service by the session's user_type
 * and maps ssoid onto the first configured parameter name. doInBackground requests the app
 * server's contact path for the session's phone, and onPostExecute saves the whole response body
 * through createInformationOnline when the result code is 0, and otherwise only logs.
 */
package net.mellato.app;

import android.app.Activity;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Class for Async Task
public class GetMe extends AsyncTask<Void, Void, Void> { 

		private MySession mysession;
        private HashMap<String, String> GetMe = new HashMap<String, String>();
        HashMap<String, String> Values = new HashMap<String, String>();
        private LoadConfig LoadC;
        private HashMap<String, String> fixedweb;
    	private JSONArray params;
    	String TAG = "GetMe";
    	
        /**
         * Only builds the helpers; the service choice waits for onPreExecute, so it reads the
         * session as it is when the task is executed.
         */
        public GetMe(Activity mainActivity) {
    		mysession = new MySession(mainActivity);//for session
			LoadC = new LoadConfig(mainActivity);
		}

		@Override
        protected void onPreExecute()
        {
			if(mysession.getUserData().get("user_type").equals("user")){
				fixedweb = LoadC.getSERVICES("contact","single_user");
			}else{
				fixedweb = LoadC.getSERVICES("contact","single_agent");
			}
			
        	try {
				// This config keeps the names under params rather than user_param, and only index
				// 0 is used.
				params=new JSONObject(fixedweb.get("params")).getJSONArray("params");
				Values.put(params.optString(0),mysession.getUserData().get("ssoid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        @Override
        protected Void doInBackground(Void... params)
        {
        	// The URL comes from the server map's app entry plus the phone, not from the chosen
        	// service's web and path, so that service supplies only the parameter name.
        	GetMe = GetJson.FeedJson(LoadC.getSERVER().get("app")+"/contact/user/"+mysession.getUserData().get("phone"),Values,null,1);
              
        	return null;
        }

        
        @Override
        protected void onPostExecute(Void unused)
        {

               if(GetMe!=null){
                    	
                    	if(GetMe.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))){
                    		try {
                    			
								JSONObject json_data=new JSONObject(GetMe.get("Content_Http"));
								JSONObject result_json_data=new JSONObject(json_data.optString("result"));
								
								if(result_json_data.optString("code").equals("0")){
								
								   	// Passes the raw body, not just its result member, so the
								   	// session receives the full response.
								   	mysession.createInformationOnline(GetMe.get("Content_Http"));
								   	
								}else{
									
									Config.LogD(TAG, result_json_data.optString("message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Config.LogD(TAG, e.toString());
								
							}
                       
                    	}else{
                    		
                    		Config.LogD(TAG, GetMe.get("Status_Http")+"\n"+GetMe.get("Content_Http"));
                    	}
                       
                    }else{
                    	
                    	if(GetMe!=null){
                    		Config.LogD(TAG, GetMe.get("Status_Http")+"\n"+GetMe.get("Content_Http"));
                    	}
                    	
                    }


        }

}
