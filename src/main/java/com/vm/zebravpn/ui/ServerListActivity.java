/*
 * Shows a pull-to-refresh list of servers fetched over HTTP, with each row's signal icon picked
 * from a status digit. onCreate reads the device type from preferences and then builds the list,
 * and the first load is posted to run once the layout is attached. Each load runs a background
 * thread that posts to a URL chosen by device type and passes the reply to the handler in a
 * Message bundle under "value". The handler splits the reply into tokens, matches each one with
 * the pattern for the device type, and refills the shared list that backs the adapter.
 */
package com.vm.zebravpn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.vm.zebravpn.R;
import com.vm.zebravpn.ssh.SSHUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
	private static final String PREF_NAME = "config";
	/**
	 * Read in onCreate before any load starts; "2" selects the new server address and the
	 * three-digit id pattern, and any other value, including the empty default, selects the old
	 * ones.
	 */
	private static String DeviceType = null;
	SwipeListAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listItemView;
	private Button btn_back;
	/**
	 * The adapter holds this same list object, so the handler must change it in place; each entry
	 * maps "servername", "imgstatus" and "serverMAC".
	 */
	private List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();

	private String getServerListCmd = "get_bigwhiteSpeed";
	private String getServerListReq;
	private String serverListRet;
	
	/**
	 * Groups are 1 the six hex pairs, 2 the name and 3 a one-digit status; for example
	 * "0A-1B-2C-3D-4E-5F&Alpha&1" gives "0A-1B-2C-3D-4E-5F", "Alpha" and "1".
	 */
	private String serItemPattern = "([0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2})&([\\s\\S]+)&([0-9]{1})";
	/**
	 * find() is not anchored, so in the token "1234&x&1" the match starts at the second digit, and
	 * group 1 becomes "234".
	 */
	private String serItemPatternNew = "([0-9]{1,3})&([\\s\\S]+)&([0-9]{1})";	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serverlist);
		
		btn_back = findViewById(R.id.button_backward);
		
		// Mode 0 is private mode; a missing key yields "", which the code treats as the old device
		// type.
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		DeviceType = prefs.getString("devicetype", "");		
		
		initServerListView();
	}
	
	private void initServerListView() {
		swipeRefreshLayout = findViewById(R.id.serverRefresh);
		listItemView = findViewById(R.id.serverListView);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		btn_back.setOnClickListener(new doBack());
		adapter = new SwipeListAdapter(this, serverList);
		listItemView.setAdapter(adapter);
		swipeRefreshLayout.setOnRefreshListener(this);
		// post() defers the first load until the view is attached; onRefresh repeats the same
		// steps on later swipes.
		swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                (new Thread(runnable)).start();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
	}
	
	 @SuppressLint("HandlerLeak")	
	 Handler handler = new Handler() {
	      @Override 
	      public void handleMessage(Message msg) {
	          super.handleMessage(msg);
	          Bundle data = msg.getData();				    	  
	          serverListRet = data.getString("value");          
	          // Splitting on whitespace means no token, and so no server name, contains
	          // whitespace.
	          String[] servList = serverListRet.split("\\s+"); 
	          Matcher m;    
	          Pattern p = Pattern.compile(serItemPattern);
	          Pattern pNew = Pattern.compile(serItemPatternNew);
	          HashMap<String, Object> map = new HashMap<String, Object>();          
	          // The list is emptied rather than replaced because the adapter keeps a reference to
	          // this object.
	          if (serverList.size() > 0 ) {
		          serverList.removeAll(serverList);
	          }
	          for (String ss:servList) {
	            if (DeviceType.equals("2") ) {
	        		m = pNew.matcher(ss);
	        	} else {
	        		m = p.matcher(ss);
	        	}
	        	  
	    		// Tokens that fail to match are skipped without an entry.
	    		if (m.find()) {
		    		String servername = m.group(2); // server name
		    		String serverMAC = m.group(1); // server mac
		    		String serverStatus = m.group(3); // server status
		    		map = new HashMap<String, Object> (); 
		    		map.put("servername", servername);
		    		// Status "1" maps to green, "2" to yellow, and any other digit to red.
		    		if (serverStatus.equals("1")) {
		    			map.put("imgstatus", R.drawable.signal_green);
		    		} else if (serverStatus.equals("2")){
		    			map.put("imgstatus", R.drawable.signal_yellow);
		    		} else {
		    			map.put("imgstatus", R.drawable.signal_red);
		    		}
	        		map.put("serverMAC", serverMAC);	    		
		            serverList.add(map);
	    		}
	        }
	        // The adapter is notified once, after every token is processed.
	        adapter.notifyDataSetChanged();
	      }        
	 };
	
	
	 Runnable runnable = new Runnable(){
		  @Override
		  public void run() {
			  SSHUtility ssh = new SSHUtility(getApplicationContext());
			  if (DeviceType.equals("2")) {				  
				  getServerListReq = "http://" + getString(R.string.server_address_new) + "/Cmds/" + getServerListCmd;    
			  } else {
				  getServerListReq = "http://" + getString(R.string.server_address_old) + "/Cmds/" + getServerListCmd;
			  }
			  String serverListRet = ssh.postURL(getServerListReq);
	    	  Message msg = new Message();
	    	  Bundle data = new Bundle();
	    	  data.putString("value", serverListRet);
	    	  msg.setData(data);
	    	  handler.sendMessage(msg);	
		  }
	 };	
	
	@Override
	public void onRefresh() {
		// reload the server list in the background
		swipeRefreshLayout.setRefreshing(true);
		(new Thread(runnable)).start();
		swipeRefreshLayout.setRefreshing(false);
	}
	
	private class doBack implements View.OnClickListener{
		@Override
		public void onClick(android.view.View arg0) {
			// Result code 3 tells the calling activity the user returned from this screen.
			setResult(3);
			finish();
		}
	}	
}
