/*
 * Holds one user profile as plain strings that callers fill through setters and read back through
 * getters, with no validation or conversion either way. getJson reads every field through its
 * getter and packs them into a flat JSON object under snake_case keys, so several JSON keys differ
 * from the accessor names: the stat field is written as online_status and UserId as user_id.
 * Fields never set stay null, and org.json drops a key whose value is null, so the output holds
 * only the fields that were assigned.
 */
package net.mellato.app;

import org.json.JSONException;
import org.json.JSONObject;

public class Fortune {
	/**
	 * The empty constructor leaves every String field null; all filling is done later through the
	 * setters.
	 */
	public Fortune(){
		
	}
	
	private boolean loaded=false;
	
    /**
     * Written by setPhone and read by getPhone, and serialized under the key phone_number.
     */
    private String phone_number;
    private String name;
    private String surname;
    private String username;
    private String sex;
    private String birthtime;
    private String birthdate;
    private String email;
    private String user_type;
    private String login_id;
    private String login_time;
    private String im_account;
    /**
     * The password fields are stored and serialized as plain strings, so getJson output includes
     * them whenever they are set.
     */
    private String im_password;
    private String voip_account;
    private String voip_password;
    private String voip_extension;
    private String profile_pic;
    private String description;
    /**
     * Reachable only through setOnlineStatus and getOnlineStatus, and serialized under
     * online_status.
     */
    private String stat;
    private String user_subject;
    
    /**
     * Capitalized unlike the other fields, and serialized under user_id.
     */
    private String UserId;
    
    /**
     * One string per weekday, Sunday through Saturday, stored exactly as given with no format
     * check; getJson writes them as agent_time_sun through agent_time_sat.
     */
    private String AgentTime_Sun;
    private String AgentTime_Mon;
    private String AgentTime_Tue;
    private String AgentTime_Wed;
    private String AgentTime_Thu;
    private String AgentTime_Fri;
    private String AgentTime_Sat;
    
    /**
     * Serialized under the lowercase key timestamp.
     */
    private String TimeStamp;
    
    
    public void setPhone(String phone){
    	this.phone_number=phone;
    }

    public String getPhone(){
    	return this.phone_number;
    }
    
    public void setName(String name){
    	this.name=name;
    }

    public String getName(){
    	return this.name;
    }
    
    public void setSurName(String surname){
    	this.surname=surname;
    }

    public String getSurName(){
    	return this.surname;
    }
    
    public void setUserName(String user){
    	this.username=user;
    }

    public String getUserName(){
    	return this.username;
    }
    
    public void setSex(String sex){
    	this.sex=sex;
    }

    public String getSex(){
    	return this.sex;
    }

    public void setBirthTime(String birthtime){
    	this.birthtime=birthtime;
    }

    public String getBirthTime(){
    	return this.birthtime;
    }
    
    public void setBirthDate(String birthdate){
    	this.birthdate=birthdate;
    }

    public String getBirthDate(){
    	return this.birthdate;
    }
    
    public void setEmail(String email){
    	this.email=email;
    }

    public String getEmail(){
    	return this.email;
    }
    
    public void setUser_Type(String type){
    	this.user_type=type;
    }

    public String getUser_Type(){
    	return this.user_type;
    }
    
    public void setlogin_id(String login_id){
    	this.login_id=login_id;
    }

    public String getlogin_id(){
    	return this.login_id;
    }
    
    public void setlogin_time(String login_time){
    	this.login_time=login_time;
    }

    public String getlogin_time(){
    	return this.login_time;
    }
    
    public void setim_account(String im_account){
    	this.im_account=im_account;
    }

    public String getim_account(){
    	return this.im_account;
    }
    
    public void setim_password(String im_password){
    	this.im_password=im_password;
    }

    public String getim_password(){
    	return this.im_password;
    }
    
    public void setvoip_account(String voip_account){
    	this.voip_account=voip_account;
    }

    public String getvoip_account(){
    	return this.voip_account;
    }
    
    public void setvoip_password(String voip_password){
    	this.voip_password=voip_password;
    }

    public String getvoip_password(){
    	return this.voip_password;
    }
    
    public void setvoip_extension(String voip_extension){
    	this.voip_extension=voip_extension;
    }

    public String getvoip_extension(){
    	return this.voip_extension;
    }
    
    public void setprofile_pic(String profile_pic){
    	this.profile_pic=profile_pic;
    }

    public String getprofile_pic(){
    	return this.profile_pic;
    }
    
    public void setdescription(String description){
    	this.description=description;
    }

    public String getdescription(){
    	return this.description;
    }
    
    public void setuser_subject(String user_subject){
    	this.user_subject=user_subject;
    }

    public String getuser_subject(){
    	return this.user_subject;
    }
    
    /**
     * The value lands in the field stat, so the name online status exists only in these accessors
     * and the JSON key.
     */
    public void setOnlineStatus(String stat){
    	this.stat=stat;
    }

    public String getOnlineStatus(){
    	return this.stat;
    }
    
    public void setUserId(String id){
    	this.UserId=id;
    }

    public String getUserId(){
    	return this.UserId;
    }
    
    public void setAgentTime_Sun(String time){
    	this.AgentTime_Sun=time;
    }

    public String getAgentTime_Sun(){
    	return this.AgentTime_Sun;
    }
    
    public void setAgentTime_Mon(String time){
    	this.AgentTime_Mon=time;
    }

    public String getAgentTime_Mon(){
    	return this.AgentTime_Mon;
    }
    
    public void setAgentTime_Tue(String time){
    	this.AgentTime_Tue=time;
    }

    public String getAgentTime_Tue(){
    	return this.AgentTime_Tue;
    }
    
    public void setAgentTime_Wed(String time){
    	this.AgentTime_Wed=time;
    }

    public String getAgentTime_Wed(){
    	return this.AgentTime_Wed;
    }
    
    public void setAgentTime_Thu(String time){
    	this.AgentTime_Thu=time;
    }

    public String getAgentTime_Thu(){
    	return this.AgentTime_Thu;
    }
    
    public void setAgentTime_Fri(String time){
    	this.AgentTime_Fri=time;
    }

    public String getAgentTime_Fri(){
    	return this.AgentTime_Fri;
    }
    
    public void setAgentTime_Sat(String time){
    	this.AgentTime_Sat=time;
    }

    public String getAgentTime_Sat(){
    	return this.AgentTime_Sat;
    }
    
    public void setTimeStamp(String timeStamp){
    	this.TimeStamp=timeStamp;
    }

    public String getTimeStamp(){
    	return this.TimeStamp;
    }
    
 
    /**
     * Builds a new JSONObject on each call, so the result reflects the field values at the moment
     * of the call and later setter calls do not change an already returned string.
     */
    public String getJson(){
   
    	JSONObject mjson = new JSONObject();
    	
        // Every put uses a literal non-null key and a String value, and a null value just removes
        // that key rather than failing, so a single try block covers all the puts; if one did
        // throw, the remaining puts would be skipped and the partial object still returned.
        try {
        	mjson.put("phone_number", getPhone());
            mjson.put("name", getName());
            mjson.put("surname", getSurName());
            mjson.put("username", getUserName());
            mjson.put("sex", getSex());
            mjson.put("birthtime", getBirthTime());
            mjson.put("birthdate", getBirthDate());
            mjson.put("email", getEmail());
            mjson.put("user_type", getUser_Type());
            mjson.put("login_id", getlogin_id());
            mjson.put("login_time", getlogin_time());
            mjson.put("im_account", getim_account());
            mjson.put("im_password", getim_password());
            mjson.put("voip_account", getvoip_account());
            mjson.put("voip_password", getvoip_password());
            mjson.put("voip_extension", getvoip_extension());
            mjson.put("profile_pic", getprofile_pic());
            mjson.put("description", getdescription());
            mjson.put("user_subject", getuser_subject());
            // The key here comes from the JSON naming, not from the field name stat.
            mjson.put("online_status", getOnlineStatus());
            mjson.put("user_id", getUserId());
            mjson.put("agent_time_sun", getAgentTime_Sun());
            mjson.put("agent_time_mon", getAgentTime_Mon());
            mjson.put("agent_time_tue", getAgentTime_Tue());
            mjson.put("agent_time_wed", getAgentTime_Wed());
            mjson.put("agent_time_thu", getAgentTime_Thu());
            mjson.put("agent_time_fri", getAgentTime_Fri());
            mjson.put("agent_time_sat", getAgentTime_Sat());
            mjson.put("timestamp", getTimeStamp());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    
        // Serializes compactly with no indentation, and the string is returned even when the try
        // block ended early.
        return mjson.toString();
    }
	
}
