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
 * Tab host for the fortune-teller side. Tabs are added in a fixed order and referred to by
 * position: 0 Start, 1 call log, 2 chat, 3 own posts, 4 my profile, 5 TabWeb. Only 1 to 3 stay
 * visible in the strip.
 */
public class MainTabFortune_Activity extends TabActivity implements TabHost.OnTabChangeListener  {
	private TabHost mTabHost; 
	private TabWidget tabWidget;
	private String web;
	private String tabtitle;
	private FontAppTextView tab_head_txt;
	AlertDialogManager alert = new AlertDialogManager();
	private LoadConfig LoadC;
	private ImageView tab_icon_main;
	private FontAppButton noti_updatechat;
	private int tabindex = -1;
	private ChatDataSource datasource;
	private String feed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_tab);		
		// The caller must supply extras, since every key below is read without a null check. A
		// missing "tabindex" reads as 0, so -1 only arrives when passed explicitly.
		Bundle extras = getIntent().getExtras();
		// data Source
		datasource = new ChatDataSource(this);
		datasource.open();
		// Registers this activity with Config.msmack before the tabs are built.
		Config.msmack.CreateMainTabFortune_Activity(this);
		LoadC = new LoadConfig(this);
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
				 
			    // DOWN must return true, or the UP that closes the screen is not delivered. CANCEL
			    // only clears the highlight. MOVE leaves it unchanged.
			    switch (event.getAction()) {
			       case MotionEvent.ACTION_DOWN:
			            v.setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
			            result = true;
			            break;
			        case MotionEvent.ACTION_MOVE:
			            break;
			        case MotionEvent.ACTION_UP:
			            v.setBackgroundColor(Color.TRANSPARENT);
			            finish();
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
		SetnotiTab();
		// Tab ids are the strings passed to newTabSpec, so these comparisons must match
		// initialiseTabHost. The call tab shows the call-log title instead of its own id.
		if ("TabWeb".equals(tabId)) {
			tab_head_txt.setText(tabtitle);
		} else if (getResources().getString(R.string.mainmenuF_dooduang).equals(tabId)){
			tab_head_txt.setText(getResources().getString(R.string.mainmenuF_calllog));
		} 
	    else {	    	
		    tab_head_txt.setText(tabId);
	    }
	}
	
	
	private void initialiseTabHost() {
		mTabHost = getTabHost();
		
		// Tab default
		// Putting tabs on TabHost.
        // Spec1 : Default Tab
        Intent intentdefault = new Intent().setClass(this, TabDeFault.class);
        // The first tab added becomes current, so Start is the initial content until a tab is
        // chosen below.
        mTabHost.addTab(mTabHost.newTabSpec("Start")
                .setIndicator("Start")
                .setContent(intentdefault));
      
        View tabcallIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        
        ImageView tabcall = (ImageView)tabcallIndicator.findViewById(R.id.tab_icon);
        tabcall.setImageResource(R.drawable.tabcall);
        FontAppTextView tabcall_icon_txt = (FontAppTextView) tabcallIndicator.findViewById(R.id.tab_icon_txt);
    	tabcall_icon_txt.setText(getResources().getString(R.string.mainmenuF_dooduang));
        
        Intent intentcall = new Intent().setClass(this, CallHistory.class);

		  // The tab id is the localized label, so onTabChanged compares against the same resource.
		  mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenuF_dooduang))
                  .setIndicator(tabcallIndicator)
                  .setContent(intentcall));  
        
        
        View tabchatIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        ImageView tabchat_icon = (ImageView)tabchatIndicator.findViewById(R.id.tab_icon);
		tabchat_icon.setImageResource(R.drawable.tabchat);
		FontAppTextView tabchat_icon_txt = (FontAppTextView) tabchatIndicator.findViewById(R.id.tab_icon_txt);
		tabchat_icon_txt.setText(getResources().getString(R.string.mainmenuF_chatfortune));
		noti_updatechat =(FontAppButton) tabchatIndicator.findViewById(R.id.noti_updatechat);
		
		
		
	    Intent intentchat = new Intent().setClass(this, ChatNoti_Fortune.class);
			  
		  mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenuF_chatfortune))
                  .setIndicator(tabchatIndicator)
                  .setContent(intentchat));  
	   
		  
		//Tab Followz
        View tabfollowIndicator = LayoutInflater.from(this)
        		.inflate(R.layout.tab_icon, null, false);
        
        ImageView tabfollow_icon = (ImageView)tabfollowIndicator.findViewById(R.id.tab_icon);
        tabfollow_icon.setImageResource(R.drawable.tabfollow);
        FontAppTextView tabfollow_icon_txt = (FontAppTextView) tabfollowIndicator.findViewById(R.id.tab_icon_txt);
		tabfollow_icon_txt.setText(getResources().getString(R.string.mainmenu_follow_fortune));
		//Own posts
        Intent intentfollow = new Intent(this,WebView_Activity.class);
		// The URL is the server "app" base plus the service "path". A missing entry is
		// concatenated as the text "null".
		HashMap<String, String>fixedwebfollow = LoadC.getSERVICES("feed","webview_get my own post");
		intentfollow.putExtra("web",LoadC.getSERVER().get("app")+fixedwebfollow.get("path"));
		intentfollow.putExtra("feed", "webview_get my own post");
        mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_follow_fortune))
              .setIndicator(tabfollowIndicator)
              .setContent(intentfollow));  
      
        
        
        Intent intentmprofile = new Intent().setClass(this, WebView_Activity.class);
		  intentmprofile.putExtra("web",web);
		  intentmprofile.putExtra("feed", feed);
		  mTabHost.addTab(mTabHost.newTabSpec(getResources().getString(R.string.mainmenu_myprofile))
                  .setIndicator(getResources().getString(R.string.mainmenu_myprofile))
                  .setContent(intentmprofile));  
	    
		
		 Intent intentwebview = new Intent().setClass(this, WebView_Activity.class);
		 intentwebview.putExtra("web",web);
		 intentwebview.putExtra("feed", feed);
		  mTabHost.addTab(mTabHost.newTabSpec("TabWeb")
                  .setIndicator("TabWeb")
                  .setContent(intentwebview));
	

		  
		  
		 tabWidget = mTabHost.getTabWidget();
		 // Positions 0, 4 and 5 stay selectable by code but get no strip button.
		 tabWidget.getChildAt(0).setVisibility(View.GONE);
		 tabWidget.getChildAt(4).setVisibility(View.GONE);		 
		 tabWidget.getChildAt(5).setVisibility(View.GONE);
		 tab_head_txt.setText(tabtitle);
		 // Only positions below 4 exist in the visible strip, so the widget selection is synced
		 // just for those. Without a requested index, the hidden TabWeb (5) opens.
		 if(tabindex!=-1 ){		 
			 mTabHost.setCurrentTab(tabindex);
			 if(tabindex <4 ){
				 tabWidget.setCurrentTab(tabindex);
			 }
		 }else { 
		    	mTabHost.setCurrentTab(5);
		  }
		  mTabHost.setOnTabChangedListener(this);	  
		  // Highlight only for visible tabs 1 to 3; 0 is hidden.
		  if(tabindex > 0 && tabindex < 4){
			  tabWidget.getChildAt(tabindex).setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));	 
		  }
		
		  SetOnClickTabWidget(1);
		  SetOnClickTabWidget(2);
		  SetOnClickTabWidget(3);
		
	}
	
	/**
	 * Replaces the default tab click so the highlight can be drawn by hand. i must be a visible
	 * position, 1 to 3.
	 */
	private void SetOnClickTabWidget(final int i){
	
		tabWidget.getChildAt(i).setOnClickListener(new View.OnClickListener() {		  
		  @Override
		  public void onClick(View v) {
			  tabWidget.setCurrentTab(i);
			  mTabHost.setCurrentTab(i);
			  tabWidget.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
			  // Clears every other visible tab so exactly one stays highlighted.
			  for(int xx=1;xx<=3;xx++){
				  if(xx !=i){
					  tabWidget.getChildAt(xx).setBackgroundResource(0);
				  }
			  }

			  					
			  
		  }
		});
		
	}
	
	public void SetnotiTab(){		
		// Any failure of the network check is logged and the badge update still runs.
		try {
			 Config.msmack.networkAvailable();  
        } catch (Exception e) { e.printStackTrace(); } 	
		
        //Noti
        final int allm = datasource.getAllNoti() ;
        
        // The count is queried again inside run(), so the text can differ from allm, which decided
        // the visibility.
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
		// Refreshes the chat badge when returning to this screen.
		SetnotiTab();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so Config.msmack no longer calls SetnotiTab here.
		Config.msmack.ClearMainTabFortune_Activity();
		datasource.close();
	}

}
