package net.mellato.app;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

/**
 * Tab host for the member side. Fixed tab positions: 0 Start, 1 call list, 2 chat, 3 posts by
 * follow, 4 package, 5 my profile, 6 TabWeb, 7 forum, 8 fortune-teller profile. Only 1 to 4 stay
 * visible.
 */
public class MainTab_Activity extends TabActivity implements TabHost.OnTabChangeListener  {
	private TabHost mTabHost; 
	private TabWidget tabWidget;
	private String web;
	private String fortune_m;
	private String package_m;
	private String tabtitle;
	private FontAppTextView tab_head_txt;
	AlertDialogManager alert = new AlertDialogManager();
	private LoadConfig LoadC;
	private ImageView tab_icon_main;
	private FontAppButton noti_updatechat;
	private int tabindex = -1;
	private ChatDataSource datasource;
	private String feed;
	private String phonefortune_profile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_tab);		
		// The caller must supply extras, since the keys below are read without a null check. A
		// missing "tabindex" reads as 0.
		Bundle extras = getIntent().getExtras();
		
		LoadC = new LoadConfig(this);	
		
		// A failed registration is only logged; onDestroy clears the same registration.
		try {
			 Config.msmack.CreateMainTab_Activity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// data Source
		datasource = new ChatDataSource(this);
		datasource.open();
					
		web = extras.getString("web");
		tabtitle = extras.getString("tabtitle");
		tabindex = extras.getInt("tabindex");
		feed = extras.getString("feed");
		
		tab_head_txt = (FontAppTextView ) findViewById(R.id.tab_head_txt);
		tab_icon_main = (ImageView) findViewById(R.id.tab_icon_main);
		tab_icon_main.setOnTouchListener(new View.OnTouchListener() {    
			 @Override
			 public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				 
			    switch (event.getAction()) {
			       case MotionEvent.ACTION_DOWN:
			            v.setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
			            result = true;
			            break;
			        case MotionEvent.ACTION_MOVE:
			            break;
			        case MotionEvent.ACTION_UP:
			            v.setBackgroundColor(Color.TRANSPARENT);
			            
						// The click action that onTabChanged or ChangeBtn_Main set decides; without one the icon closes.
						if (!v.performClick()) {
							finish();
						}
			            result = true;
			            break;
			        case MotionEvent.ACTION_CANCEL:
			            v.setBackgroundColor(Color.TRANSPARENT);
			            result = true;
			        break;
			    }
			    return result;
			}
		});
		
		initialiseTabHost(); 
	}
	
	/** When Selected Tab Will Set Head  */
	@Override
	public void onTabChanged(String tabId) {
		
		// Each change first restores the main icon and its close action. The fortune-teller
		// profile tab then swaps in a back action.
		tab_icon_main.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tab_icon_main.setImageResource(R.drawable.tab_icon_mian);
		SetnotiTab();
		if ("TabWeb".equals(tabId)) { 
			tab_head_txt.setText(tabtitle);
		}else if ("TabWebFortuneProfile".equals(tabId)){
			tab_head_txt.setText(getResources().getString(R.string.mainmenu_profile_fortune));
			tabWidget.getChildAt(1).setBackgroundResource(0);
			tabWidget.getChildAt(2).setBackgroundResource(0);
			tabWidget.getChildAt(3).setBackgroundResource(0);
			tabWidget.getChildAt(4).setBackgroundResource(0);
			tab_icon_main.setImageResource(R.drawable.back_btn);
			tab_icon_main.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					mTabHost.setCurrentTab(1); 
				}
			});
		} else {	    	
		    tab_head_txt.setText(tabId);
	    }
		// Position 5 to 8 may be current here; those children are hidden, so only a visible 1 to 4
		// shows the highlight.
		tabWidget.getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
		for(int xx=1;xx<=4;xx++){
			  if(xx !=mTabHost.getCurrentTab()){
				  tabWidget.getChildAt(xx).setBackgroundResource(0);
			  } // if
		} // for
	}
	
	
	private void initialiseTabHost() {
		mTabHost = getTabHost();
		
		// Tab default
		// Putting tabs on TabHost.
        // Spec1 : Default Tab
        Intent intentdefault = new Intent().setClass(this, TabDeFault.class);
        mTabHost.addTab(mTabHost.newTabSpec("Start")
                .setIndicator("Start")
                .setContent(intentdefault));
      
        View tabcallIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        
        ImageView tabcall = (ImageView)tabcallIndicator.findViewById(R.id.tab_icon);
        tabcall.setImageResource(R.drawable.tabcall);
        FontAppTextView tabcall_icon_txt = (FontAppTextView) tabcallIndicator.findViewById(R.id.tab_icon_txt);
    	tabcall_icon_txt.setText(getResources().getString(R.string.mainmenu_dooduang));
        
        Intent intentcall = new Intent().setClass(this, CallList.class);

		  mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_dooduang))
                  .setIndicator(tabcallIndicator)
                  .setContent(intentcall));  
        
        
        View tabchatIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        ImageView tabchat_icon = (ImageView)tabchatIndicator.findViewById(R.id.tab_icon);
		tabchat_icon.setImageResource(R.drawable.tabchat);
		FontAppTextView tabchat_icon_txt = (FontAppTextView) tabchatIndicator.findViewById(R.id.tab_icon_txt);
		noti_updatechat =(FontAppButton) tabchatIndicator.findViewById(R.id.noti_updatechat);
		tabchat_icon_txt.setText(getResources().getString(R.string.mainmenu_chatfortune));
			  
        Intent intentchat = new Intent().setClass(this, ChatList.class);

		  mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_chatfortune))
                  .setIndicator(tabchatIndicator)
                  .setContent(intentchat));  
	   
		  
		//Tab Followz
        View tabfollowIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        
        ImageView tabfollow_icon = (ImageView)tabfollowIndicator.findViewById(R.id.tab_icon);
        tabfollow_icon.setImageResource(R.drawable.tabfollow);
        FontAppTextView tabfollow_icon_txt = (FontAppTextView) tabfollowIndicator.findViewById(R.id.tab_icon_txt);
		tabfollow_icon_txt.setText(getResources().getString(R.string.mainmenu_follow_fortune));
		//PostByFollow
        Intent intentfollow = new Intent(this,WebView_Activity.class);
		HashMap<String, String>fixedwebfollow = LoadC.getSERVICES("feed","webview get post by follow");
		intentfollow.putExtra("web",LoadC.getSERVER().get("app")+fixedwebfollow.get("path"));
			// A null feed or "zodiac" falls back to the follow feed key. Any other value is passed
			// through.
			if(feed!=null){
				if(feed.equals("zodiac")){
					intentfollow.putExtra("feed", "webview get post by follow");				
				}else{
					intentfollow.putExtra("feed", feed);
				}
			}else{				
				intentfollow.putExtra("feed", "webview get post by follow");
			}
        mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_follow_fortune))
              .setIndicator(tabfollowIndicator)
              .setContent(intentfollow)); 
        
        //package_m
        View tabpackageIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        ImageView tabpackage = (ImageView)tabpackageIndicator.findViewById(R.id.tab_icon);
        tabpackage.setImageResource(R.drawable.tabpackage);
        FontAppTextView tabpackage_icon_txt = (FontAppTextView) tabpackageIndicator.findViewById(R.id.tab_icon_txt);
        tabpackage_icon_txt.setText(getResources().getString(R.string.mainmenu_dooduang_package));
        Intent intentpackage = new Intent().setClass(this, InAppBillingActivity.class);        
		// A package tab is added here that the fortune-teller host lacks, which shifts later
		// positions by one compared to it.
		mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_dooduang_package))
                .setIndicator(tabpackageIndicator)
                .setContent(intentpackage)); 
     
		   
		Intent intentmprofile = new Intent().setClass(this, MProfile_Activity.class);
		  mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_myprofile))
                  .setIndicator(getResources().getString(R.string.mainmenu_myprofile))
                  .setContent(intentmprofile));  
	    
		
		 Intent intentwebview = new Intent().setClass(this, WebView_Activity.class);
		 intentwebview.putExtra("web",web);
		 
		 // Only put "feed" when present, so the web view sees no key at all otherwise.
		 if(feed!=null){intentwebview.putExtra("feed", feed);}
		 
		  mTabHost.addTab(mTabHost.newTabSpec("TabWeb")
                  .setIndicator("TabWeb")
                  .setContent(intentwebview));

		 Intent intentforum = new Intent().setClass(this, Forum_Activity.class);
		 mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_forum))
               .setIndicator(getResources().getString(R.string.mainmenu_forum))
               .setContent(intentforum));  
		 
		 Intent intentwebview_fortuneprofile = new Intent().setClass(this, WebView_Activity.class);
		 // The URL is the server "app" base plus the service "path". A missing entry becomes the
		 // text "null".
		 HashMap<String, String>fixedwebprofile = LoadC.getSERVICES("feed","webview augur profile");
		 intentwebview_fortuneprofile.putExtra("web",LoadC.getSERVER().get("app")+fixedwebprofile.get("path"));
		 intentwebview_fortuneprofile.putExtra("feed", "webview augur profile");
		  mTabHost.addTab(mTabHost.newTabSpec("TabWebFortuneProfile")
                  .setIndicator("TabWebFortuneProfile")
                  .setContent(intentwebview_fortuneprofile));
	
		  
		  
		 tabWidget = mTabHost.getTabWidget();
		 // Positions 0 and 5 to 8 get no strip button; they are reached only through
		 // setCurrentTab.
		 tabWidget.getChildAt(0).setVisibility(View.GONE);		 
		 tabWidget.getChildAt(5).setVisibility(View.GONE);
		 tabWidget.getChildAt(6).setVisibility(View.GONE);
		 tabWidget.getChildAt(7).setVisibility(View.GONE);
		 tabWidget.getChildAt(8).setVisibility(View.GONE);
		 
		 tab_head_txt.setText(tabtitle);
		 // Strip selection is synced only for positions below 5. Without a requested index,
		 // position 5 (my profile) opens here, not TabWeb.
		 if(tabindex!=-1 ){		 
			 mTabHost.setCurrentTab(tabindex);
			 if(tabindex <5 ){
				 tabWidget.setCurrentTab(tabindex);
			 }
		 }else { 
		    	mTabHost.setCurrentTab(5);
		  }
		  // Set after the initial selection, so that selection fires no callback and the header
		  // keeps tabtitle.
		  mTabHost.setOnTabChangedListener(this);	  
		  if(tabindex > 0 && tabindex < 5){
			  tabWidget.getChildAt(tabindex).setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));	 
		  }
		
		  SetOnClickTabWidget(1);
		  SetOnClickTabWidget(2);
		  SetOnClickTabWidget(3);
		  SetOnClickTabWidget(4);
		  
	}
	

	/**
	 * Draws the highlight by hand. i must be a visible position, 1 to 4.
	 */
	private void SetOnClickTabWidget(final int i){
		tabWidget.getChildAt(i).setOnClickListener(new View.OnClickListener() {	
		  @Override
		  public void onClick(View v) {
			  tabWidget.setCurrentTab(i);
			  mTabHost.setCurrentTab(i);
			  tabWidget.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
			  // Clears the other visible tabs so only i stays highlighted.
			  for(int xx=1;xx<=4;xx++){
				  if(xx !=i){
					  tabWidget.getChildAt(xx).setBackgroundResource(0);
				  }
			  }
			  					
			  
		  }
		});
		
	}
	
	public void SetnotiTab(){		
		try {
			 Config.msmack.networkAvailable();  
       } catch (Exception e) { e.printStackTrace(); } 	
		
       //Noti
       final int allm = datasource.getAllNoti() ;
       
       runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(allm >0){
					noti_updatechat.setVisibility(View.VISIBLE);
					noti_updatechat.setText(""+datasource.getAllNoti());
				}else{ 
					noti_updatechat.setVisibility(View.GONE);
					noti_updatechat.setText(""+datasource.getAllNoti());
				}
			}
		});
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		SetnotiTab();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		Config.msmack.ClearMainTab_Activity();
		datasource.close();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Stores the three values together. ClearPhoneFortuneProfile resets all three to null.
	 */
	public void setPhoneFortuneProfile(String phonefortune,String package_sett, String fortune_sett){
		// Clear
		this.phonefortune_profile = null;
		this.package_m =  null ;
		this.fortune_m =  null ;
		//Set
		this.package_m =  package_sett ;
		this.phonefortune_profile = phonefortune;
		this.fortune_m = fortune_sett ;
	}
	public String getPhoneFortuneProfile(){
		return phonefortune_profile;
	}
	public String getpackage_m(){
		return package_m;
	}
	public String getfortune_m(){
		return fortune_m;
	}

	
	
	
	public void ClearPhoneFortuneProfile(){
		phonefortune_profile = null;
		package_m =  null ;
		fortune_m =  null ;
	}
	
	/**
	 * When size is above 1 the main icon becomes a back button that asks the web view to return to
	 * its list. Otherwise the icon closes this activity.
	 */
	public void ChangeBtn_Main(int size,final WebView_Activity webView_Activity) {
	       if(size >1){
	    	    tab_icon_main.setImageResource(R.drawable.back_btn);    	    	
	        	tab_icon_main.setOnClickListener(new android.view.View.OnClickListener() { 
					@Override
					public void onClick(View arg0) {
						// A failure while going back is logged and the screen stays as it is.
						try {	    	  	    	    		
							webView_Activity.BackToListFortune();			
		    	    	} catch (Exception e) {
		    	    		e.printStackTrace();
		    	    	}
					}
				});
	        } else {
	        	tab_icon_main.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	        	tab_icon_main.setImageResource(R.drawable.tab_icon_mian);
	        }
	       
    }
}
