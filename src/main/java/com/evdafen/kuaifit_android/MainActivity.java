/*
 * Hosts the main screen: a sliding menu whose list swaps Home, History and Settings fragments into
 * one content container, plus click handlers that open other activities. Starting a training runs
 * as a chain: startTraining checks Bluetooth and then, when GlobalSettings.CURRENT_USER_ID is
 * nonzero and the device is online, registers mReceiver and asks NetworkHelper for user info. The
 * broadcast reply, or skipping that step, leads to checkGPSService, which ends in
 * DeviceListActivity. The title text records which fragment is shown, and turnFragment acts only
 * while the menu is open.
 */
package com.evdafen.kuaifit_android;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class MainActivity extends FragmentActivity {
    
    private String TAG = "MainActivity";
    
    /**
     * Sliding-menu root inflated in onCreate; its isMenuShown and toggleMenu gate every fragment
     * switch and the back key.
     */
    MainLayout mLayout; 
    /**
     * Holds the uppercase name of the fragment last switched to; turnFragment compares against it
     * to spot a tap on the current item.
     */
    TextView tvTitle;
    
    /**
     * Parallel arrays filled by initMenuList: index i in all three describes menu row i.
     */
    private String[] menu_name;
	private String[] menu_info; 
	private Integer[] menu_image;
	
	/**
	 * Visible only while History is the current fragment; every switch in turnFragment hides it
	 * first.
	 */
	private ImageButton historyFilterButton;
	private TextView filterButtonText;
	
	private NetworkHelper mNetworkHelper; 
    
    /**
     * Registered only in startTraining, just before getUserInfo, so each broadcast here answers
     * one user-info request.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "onReceive: "+action);
            String error_message = "";
            // The success action matches no case, leaving error_message empty so the flow goes
            // straight on to the GPS check.
            switch(action) {
            case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED":
                error_message = "Your token is expired.";
                break;
            case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_USER_INFO_FAILED":
                error_message = "Your token is expired.";
            }
            // One reply per registration: the receiver removes itself here, and startTraining
            // registers it again for the next check.
            unregisterReceiver(mReceiver); 
            if (error_message.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // Both failure actions show the same fixed message; OK continues to the GPS check,
                // while dismissing the cancelable dialog by back does not.
                builder.setTitle("Error").setMessage("Your token is expired, please login again.")
               .setCancelable(true)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog,final int id) {
                       checkGPSService(); 
                   }
               })
               .create().show();
            } else {
                checkGPSService(); 
            }
        }
    };
    
    /**
     * Covers the two failure actions handled in onReceive plus the success action, which takes the
     * default path.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_USER_INFO_SUCCESS");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_USER_INFO_FAILED");
        return intentFilter;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the application context; startTraining later uses it for isOnline and
        // getUserInfo.
        mNetworkHelper = new NetworkHelper(getApplicationContext()); 
        mLayout = (MainLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(mLayout);
        // Filter controls start hidden; only a switch to History shows them.
        historyFilterButton = (ImageButton) findViewById(R.id.filterButton); 
        historyFilterButton.setVisibility(View.INVISIBLE);
        filterButtonText = (TextView) findViewById(R.id.filterButtonText); 
        filterButtonText.setVisibility(View.INVISIBLE);
        
		/* Settings */
        GlobalSettings.initFromSharedPreferences(getApplicationContext()); 

		/* Title Menu */
        initMenuList(); 
		Log.i(TAG,"49: " + menu_name);
		// initMenuList must have filled the three arrays before the adapter is built from them.
		final CustomAdapter adapter = new CustomAdapter(this, menu_name, menu_info,menu_image);		
		final ListView list_main = ( ListView )findViewById( R.id.menu_list );
		Log.i(TAG,"52: " + list_main);
		list_main.setAdapter( adapter );
		list_main.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				Log.i(TAG," " + position);
				
				// Positions follow the order in initMenuList: 1 History, 2 live, 3 Settings; 0 and
				// any other position go Home.
				if(position == 1) {
					turnFragment("history");		
				}
				else if(position == 2) {
					turnFragment("live");
				}
				else if(position == 3) {
					turnFragment("settings");
				}
				else {
					turnFragment("kuaifit");	
				}				
			}
		});
		
		/* first fragment */
		tvTitle = (TextView) findViewById(R.id.activity_main_content_title);
		FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    
	    // Home is the first content, replacing a fragment restored after a recreation. Later
	    // switches use replace in turnFragment on the same container.
	    ft.replace(R.id.activity_main_content_fragment,new HomeFragment());
	    ft.commit();
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		// A token check still waiting for its reply leaves mReceiver registered.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// No check was waiting.
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
	
	/** Toggles the sliding menu. */
	public void toggleMenu(View v) {
		mLayout.toggleMenu();
	}
	
	/**
	 * Ignores taps while the menu is closed. Example: title "HISTORY" and the History row is
	 * tapped, so "history".equalsIgnoreCase("HISTORY") is true and only the menu closes, keeping
	 * the current fragment.
	 */
	private void turnFragment(String fragmentName){
	
		if(mLayout.isMenuShown() == false)
			return ;
		
		String currentItem = tvTitle.getText().toString();
		if(fragmentName.equalsIgnoreCase(currentItem)){
			mLayout.toggleMenu();
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = null;
		// Hiding first means every target except History leaves the filter controls hidden.
		historyFilterButton.setVisibility(View.INVISIBLE);
		filterButtonText.setVisibility(View.INVISIBLE);
		if(fragmentName.compareTo("kuaifit")==0){
			fragment = new HomeFragment();
		}else if(fragmentName.compareTo("history")==0){
			fragment = new HistoryFragment();
			historyFilterButton.setVisibility(View.VISIBLE);
			filterButtonText.setVisibility(View.VISIBLE);
		}else if(fragmentName.compareTo("live")==0){
			// Opens a web page in a browser and returns before closing the menu or changing the
			// title.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sportsite.example"));
			startActivity(browserIntent);
			return;
		}else if(fragmentName.compareTo("settings")==0){
			fragment = new SettingsFragment();
		}
		// A name outside the chain leaves fragment null, so the title stays as it was but the menu
		// still closes below.
		if(fragment != null)
		{
			ft.replace(R.id.activity_main_content_fragment,fragment);
			ft.commit();
			tvTitle.setText(fragmentName.toUpperCase());
		}
		 mLayout.toggleMenu();
			
	}
	
	private void initMenuList(){
		
		// The order here fixes the row positions that onItemClick maps to fragments.
		menu_name = new String[] {	getString(R.string.home),			// 0
				getString(R.string.history),		// 1
				getString(R.string.kuai_live),		// 2
				getString(R.string.settings)			// 3
		};
		
		menu_info = new String[] {	getString(R.string.home_info),
				getString(R.string.history_info),
				getString(R.string.kuai_live_info),
				getString(R.string.settings_info)
		};
		
		menu_image = new Integer[]{
			 R.drawable.menu_icon_home,
			 R.drawable.menu_icon_history,
			 R.drawable.menu_icon_kuai_live,
			 R.drawable.menu_icon_setting
		};
	}
    
    /**
     * Bluetooth must exist and be enabled before anything else happens; otherwise an error dialog
     * with a no-op OK ends the attempt.
     */
    public void startTraining(View view) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
        String errorMsg = "";
        if (mBluetoothAdapter == null) {
            errorMsg = "This device does not support Bluetooth."; 
        } else if (!mBluetoothAdapter.isEnabled()) {
            errorMsg = "Please enable Bluetooth first.";
        }
        
        if (!errorMsg.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error").setMessage(errorMsg).setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                 }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (GlobalSettings.CURRENT_USER_ID == 0 || !mNetworkHelper.isOnline()) {
            checkGPSService(); 
        } else {
            // The receiver is registered before the request so that the reply broadcast is caught.
            this.registerReceiver(this.mReceiver, makeIntentFilter());
            mNetworkHelper.getUserInfo(); 
        }
    }
    
    /**
     * Example: GPS off and network on gives the accuracy prompt; both on skip the dialog and open
     * the device list.
     */
    private void checkGPSService() {
        LocationManager manager = null; 
        boolean enabled_gps = false; 
        boolean enabled_network = false; 
        manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        enabled_gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        enabled_network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        String errorMsg = "";
        if (!enabled_gps && !enabled_network) {
            errorMsg = "Your location service seems to be disabled, do you want to enable it?"; 
        } else if (!enabled_gps) {
            errorMsg = "Do you want to enable GPS to improve accuracy."; 
        }
        if (errorMsg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMsg).setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog,final int id) {
                           // Yes only opens the location settings screen; this path does not go on
                           // to the device list.
                           startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                       }
                   })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog, final int id) {
                            // No still proceeds, so training can start with location providers
                            // off.
                            dialog.cancel();
                            turnToDeviceList();
                       }
                   });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            turnToDeviceList(); 
        }
    }
    
    private void turnToDeviceList() {
        startActivity(new Intent(this, DeviceListActivity.class));
        activityChangeAnim(); 
    }
	
    public void turnSettingsUnitsActivity(View view) {        
        startActivity(new Intent(this, SettingsUnitsActivity.class));
        activityChangeAnim();
    }
    
    public void createAccount(View view) {
        startActivity(new Intent(this, SignUpActivity.class));
        activityChangeAnim(); 
    }

    public void signIn(View view) {
        startActivity(new Intent(this, SignInActivity.class));
        activityChangeAnim(); 
    }

    public void signOut(View view) {
        // Resets GlobalSettings to its default user and persists that, then swaps the two settings
        // panels in the current layout.
        GlobalSettings.setDefaultUser();
        GlobalSettings.storeSharedPreferences(this.getApplicationContext());
        findViewById(R.id.settingWithoutAccount).setVisibility(View.GONE);
        findViewById(R.id.settingWithAccount).setVisibility(View.VISIBLE);
    }
    
    private void alertWIP() {
        new AlertDialog.Builder(this).setMessage("Work in progress.").setCancelable(true)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        }).create().show();
    }
    
    /**
     * Slide-in-from-right animation applied right after each startActivity in this class.
     */
    private void activityChangeAnim() {
        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }

    /**
     * Back closes an open menu first; only with the menu closed does the activity's default back
     * handling run.
     */
    public void onBackPressed() 
    {
        if(mLayout.isMenuShown() == true)
            mLayout.toggleMenu();  
        else 
            super.onBackPressed();
    }
}
