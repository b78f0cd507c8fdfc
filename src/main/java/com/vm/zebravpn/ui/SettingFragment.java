/*
 * Shows the app's settings screen: buttons that open the bind, server-list, contact and developer
 * screens, start an upgrade download, or open the shop page in a browser, plus two checkboxes. The
 * balance checkbox keeps the "BLANCE" flag ("0" or "1") in the "config" preferences in step with
 * ProxyConfig.Instance.globalMode. The flag is read in onCreate, applied to the checkbox in
 * onCreateView, and read and applied again in each onResume. onHiddenChanged shows or hides the
 * switch-server controls from the stored "devicetype" value.
 */
package com.vm.zebravpn.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vm.zebravpn.R;
import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.upgrade.DownloadInterface;

/**
 * 設定分頁, newInstance 所返回的類型
 */
public class SettingFragment extends Fragment {
	/**
	 * Preferences file opened in mode 0 (private) for every read and write here; besides "BLANCE"
	 * it holds "deviceMAC" and "devicetype".
	 */
	private static final String PREF_NAME = "config";
	private Button mbtnBind;
	private Button mbtnUpgrade;
	private Button mbtnInfo;
	private Button mbtnBuy;
	private Button mbtnDeveloper;
	private Button mbtnSwitchServer;
    private CheckBox mcbtnBlance;
    private CheckBox mcbtnDeveloper;
	private SharedPreferences sp;
    /**
     * Cached "BLANCE" value: "0" leaves the checkbox unchecked, and any other value checks it.
     */
    private String Blance = "0";
	private Button buttonDeveloper;
	private ImageView imgSwitchServer;
		private TextView txtSwitchServer;
	    private TextView txtdeveloper;
	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Read here so onCreateView can set the checkbox before the view exists to listen.
	        Blance = getActivity().getSharedPreferences(PREF_NAME, 0).getString("BLANCE", "0");
	    }
	  
	    /**
	     * The index is stored under "index" in the arguments.
	     */
	    public static SettingFragment newInstance(int index) {
	    	SettingFragment f = new SettingFragment();
	        Bundle args = new Bundle();
	        args.putInt("index", index);
	        f.setArguments(args);
	        return f;
	    }    

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.fragment_setting2, container, false);
	        mbtnBind = view.findViewById(R.id.buttonbind);	        
	        mbtnUpgrade = view.findViewById(R.id.buttonupgrade);
	        mbtnInfo = view.findViewById(R.id.buttonInfo);
	        mbtnBuy = view.findViewById(R.id.buttonbuy);
	        mbtnDeveloper = view.findViewById(R.id.buttonDeveloper);
	        mcbtnBlance = view.findViewById(R.id.checkBoxBlance);
	        mcbtnDeveloper = view.findViewById(R.id.checkBoxDeveloper);
	        mbtnSwitchServer = view.findViewById(R.id.buttonSS);
	        txtSwitchServer = view.findViewById(R.id.txtSwitchServer);
	        txtdeveloper = view.findViewById(R.id.titlename6);  
	        imgSwitchServer = view.findViewById(R.id.imageSwitchServ);
	        
	        // Set before the balance listener is attached, so restoring the state writes nothing
	        // and leaves globalMode alone.
	        if(Blance.equals("0")) mcbtnBlance.setChecked(false);
	        else  mcbtnBlance.setChecked(true);
	        
	        mbtnBind.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                Intent intent = new Intent().setClass(getActivity(), BindActivity.class);
	                // Started through the activity, so the result for request code 2 is delivered
	                // to the activity's onActivityResult, not to this fragment.
	                getActivity().startActivityForResult(intent, 2);
	            }
	        });
	        
	        mbtnSwitchServer.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                Intent intent = new Intent().setClass(getActivity(), ServerListActivity.class);
	                getActivity().startActivityForResult(intent, 2);
	            }
	        });
	        
	        mbtnUpgrade.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                DownloadInterface p_upgrade = new DownloadInterface(getActivity());
	                p_upgrade.execute();	                
	            }
	        });
	        
	        mbtnInfo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                Intent intent = new Intent().setClass(getActivity(), ContactInfoActivity.class);
	                // Started through the fragment, so the result for request code 3 is routed
	                // back to this fragment.
	                startActivityForResult(intent, 3);
	            }
	        });
	        
	        mbtnBuy.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	SharedPreferences prefs = getActivity().getSharedPreferences(PREF_NAME, 0);
		            // Hyphens are stripped, e.g. "00-1A-2B-3C-4D-90" becomes "001A2B3C4D90"; with
		            // no stored MAC the query value is empty.
		            String mac = prefs.getString("deviceMAC", "").replaceAll("-", "");
		            String url = "http://www.shop.example/index.html?mac=" + mac;
	                Uri uri = Uri.parse(url);
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                startActivity(intent);	                
	            }
	        });
	        
	        mbtnDeveloper.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                Intent intent = new Intent().setClass(getActivity(), Developer.class);
	                startActivityForResult(intent, 3);
	            }
	        });
	        // Until the first toggle, the developer button and its title keep whatever visibility
	        // the layout gives them.
	        mcbtnDeveloper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
					{
						mbtnDeveloper.setVisibility(View.VISIBLE);
						txtdeveloper.setVisibility(View.VISIBLE);
					}
					else
					{
						mbtnDeveloper.setVisibility(View.GONE);
						txtdeveloper.setVisibility(View.GONE);
					}
				}
			});
	        
	        mcbtnBlance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sp = getActivity().getSharedPreferences(PREF_NAME, 0);
					if(isChecked)
					{
						// Checked means balance mode, so global mode is switched off and "1"
						// stored; commit() writes at once, so a later onResume reads the new
						// value.
						ProxyConfig.Instance.globalMode = false;
	            		sp.edit().putString("BLANCE","1").commit();
	        			System.out.printf("blance true\n");
					}
					else
					{
						ProxyConfig.Instance.globalMode = true;
	            		sp.edit().putString("BLANCE","0").commit();
	            		System.out.printf("blance false\n");
					}
				}
			});
	        
	        
	        return view;
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	    }
	    
	    @Override
	    public void onHiddenChanged(boolean hidden) {
	        super.onHiddenChanged(hidden);
	        // Called only on hide/show changes, so the switch-server controls keep their layout
	        // visibility until the fragment is hidden and shown again; only "devicetype" equal to
	        // "2" shows them, and a missing or other value hides them.
	        if (!hidden) {
	        	SharedPreferences prefs = getActivity().getSharedPreferences(PREF_NAME, 0);
	        	String canSwitchServer = prefs.getString("devicetype", "");
	        	if (canSwitchServer.equals("2")) {
	        		mbtnSwitchServer.setVisibility(View.VISIBLE);
	        		txtSwitchServer.setVisibility(View.VISIBLE);
	        		imgSwitchServer.setVisibility(View.VISIBLE);	        		
	        	} else {
	        		mbtnSwitchServer.setVisibility(View.GONE);
	        		txtSwitchServer.setVisibility(View.GONE);
	        		imgSwitchServer.setVisibility(View.GONE);
	        	}
	        }
	    }
	    
	    @Override
	    public void onResume() {
	    	
	        super.onResume();
	        Blance = getActivity().getSharedPreferences(PREF_NAME, 0).getString("BLANCE", "0");
	        // The listener is attached by now: if the stored value differs from the checkbox,
	        // setChecked fires it, which stores the same value again and sets globalMode to match;
	        // if they agree, no callback runs and globalMode is left unchanged.
	        if(Blance.equals("0")) mcbtnBlance.setChecked(false);
	        else  mcbtnBlance.setChecked(true);
	    }
	    

	
}
