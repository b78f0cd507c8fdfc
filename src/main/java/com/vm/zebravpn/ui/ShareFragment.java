/*
 * Drives a share button that reflects the connection state reported by MonitorService and, when
 * tapped, tries an SSH connection to the device at the default gateway. The fragment binds to the
 * service in onCreate and unbinds in onDestroy; the service's state callback forwards changes to
 * handler, which swaps the button background. A tap, ignored if it comes within a second of the
 * last accepted one, shows a toast, creates mainHandler and runs ConnectBoxAsyncTask. That task
 * posts 1 to mainHandler when there is no gateway, which opens a WiFi settings dialog, posts 2
 * when the SSH connect fails, which shows a failure toast, and otherwise opens WebActivity.
 */
package com.vm.zebravpn.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.vm.zebravpn.R;
import com.vm.zebravpn.core.MonitorService;
import com.vm.zebravpn.ssh.SSHUtility;

import java.util.Calendar;

public class ShareFragment extends Fragment {
	private View mParent;
	private FragmentActivity mActivity;
	private Handler mainHandler;
	private Button connectButton = null;
	/**
	 * Last state reported by the service; it starts at 0, so the first non-zero report always
	 * counts as a change.
	 */
	private int connectState = 0;
    /**
     * Builds a SettingFragment with the given index stored under "index" in its arguments.
     */
    public static SettingFragment newInstance(int index) {
    	SettingFragment f = new SettingFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bind();
    }
    /**
     * This stays null until the service connects.
     */
    MonitorService receiveMsgService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 返回一个MonitorService对象
            receiveMsgService = ((MonitorService.MyBinder) service).getService();
            // 注册回调接口来接收连线状态的变化
            receiveMsgService.setOnGetConnectState(new MonitorService.GetConnectState() {
            	
				@Override
				public void GetState(int state) {
					// Only changes are forwarded, and only states 1, 2 and 3 post a message; other
					// values are recorded but post nothing.
					if(connectState!=state)
					{
						connectState = state;
						if(connectState==1)
						{
							handler.sendEmptyMessage(1);
						}
						else if(connectState==2)
						{
							handler.sendEmptyMessage(2);
						}
						else if(connectState==3)
						{
							handler.sendEmptyMessage(3);
						}
					}
				}
            });
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// The check covers state reports that arrive before onCreateView has set the button;
        	// state 1 shows the on image, 2 the off image, and any other value the disabled image.
        	if(connectButton!=null)
    		{
    			switch(msg.what)
    			{
    			case 1:
    				connectButton.setBackgroundResource(R.drawable.on);
    				break;
    			case 2:
    				connectButton.setBackgroundResource(R.drawable.off);
    				break;
    			default:
    				connectButton.setBackgroundResource(R.drawable.disable);
    				break;
    			}
    		}
        }
	};
    private void bind() {
        Intent intent = new Intent(getActivity(), MonitorService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, and onServiceConnected
        // fires once it is bound.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must follow a successful bind(); onDestroy calls it to release the connection opened in
     * onCreate.
     */
    private void unbind() {
        // Unbind Service
        getActivity().unbindService(serviceConnection);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        connectButton = view.findViewById(R.id.shareconnect);
        connectButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				Toast.makeText(getActivity(),"正在連線黑機 ...", Toast.LENGTH_SHORT).show(); 
				// Created on the UI thread before the task starts, because doInBackground posts
				// its results here and they must be shown on the UI thread.
				mainHandler = new Handler() {
			            @Override
			            public void handleMessage(Message msg) {
			                if (msg.what == 1) {
			                    new AlertDialog.Builder(getActivity())
			                            .setTitle("WiFi Setting")
			                            .setMessage("Turn on WiFi and Connect to Minivpn_black ?")
			                            .setPositiveButton(R.string.btn_ok,
			                                    new DialogInterface.OnClickListener() {
			                                        public void onClick(DialogInterface dialog,
			                                            int which) {
			                                        		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			                                        }
			                                    })
			                            .setNegativeButton(R.string.btn_cancel, null)
			                            .show();                            
			                } else if (msg.what == 2) {
			                	Toast.makeText(getActivity(), "連接黑機失敗", Toast.LENGTH_SHORT).show();
			                }
			            }
				};					
				new ConnectBoxAsyncTask().execute();	
				
			}
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParent = getView();
        mActivity = getActivity();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbind();
    }

    public class ConnectBoxAsyncTask extends AsyncTask<String, Integer, String> {
    	
        @Override 
        protected String doInBackground(String... arg0) {
    		String retStr= null;
            SSHUtility ssh = new SSHUtility(getActivity());
            String defGW = ssh.getDefaultGW();
            // An empty gateway is read as no network, so message 1 asks the user to turn on WiFi.
            if(defGW.equals(""))
            {
	        	Message message = new Message();
	        	message.what = 1;
	            mainHandler.sendMessage(message);
            }
            else if(ssh.ConnectSSHServer(defGW) != 0) {
            	Message message = new Message();
	        	message.what = 2;
	            mainHandler.sendMessage(message);
	        } else {
	        	// After a successful connect the session is closed, WebActivity is started with
	        	// request code 4, and "Executed" is returned; the other paths return null, which
	        	// onPostExecute ignores.
	        	ssh.CloseSessionChannel();
				Intent intent = new Intent().setClass(getActivity(),
				WebActivity.class);
				startActivityForResult(intent,4);
				retStr = "Executed";
															
			}
			return retStr;		    		
        } 
   	
        @Override 
        protected void onPostExecute(String result) { 
        }
    }
    public abstract class NoDoubleClickListener implements View.OnClickListener {

		/**
		 * Minimum gap in milliseconds between two accepted clicks.
		 */
		public static final int MIN_CLICK_DELAY_TIME = 1000;
		private long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// Only accepted clicks update lastClickTime; for example, clicks at 5000, 5800 and
			// 6001 ms give the first accepted, the second ignored (gap 800), and the third
			// accepted (gap 1001).
			if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
				lastClickTime = currentTime;
				onNoDoubleClick(v);
			}
		}

		protected abstract void onNoDoubleClick(View v);
	}    
}
