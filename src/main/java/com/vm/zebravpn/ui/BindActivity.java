package com.vm.zebravpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vm.zebravpn.R;
import com.vm.zebravpn.core.LocalVpnService;
import com.vm.zebravpn.ssh.SSHUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindActivity extends Activity implements View.OnClickListener {
	/**
	 * Name of the preferences file that every read and write in this activity and its tasks goes
	 * through, so the bind task's writes are what onResume and the unbind task read back.
	 */
	public static final String PREF_NAME = "config";
	private Button btn_bind;
	private Button btn_unbind;
	private Button btn_back;
	private TextView textErrorInfo;
	private TextView textBindInfo;
	private TextView textBindCount;
	private String requestBindURL = "";
	private String requestUnBindURL = "";
	private String serverOld = "203.0.113.10";
	private String serverNew = "203.0.113.20";
	private SharedPreferences sp;
	private ProgressDialog dialog = null;
	/**
	 * A server-reported bind count at or above this value refuses the bind. Otherwise the
	 * remaining count is this minus the count minus one: a reply of ret=2 stores 6-2-1 = 3.
	 */
	public static int totalBindCount = 6;
	/**
	 * Static and written by both the bind and unbind tasks, then stored as the "Residue" string
	 * that onResume shows.
	 */
	public static int residue;
	public static LoginActivity Instance;
	private Handler mainHandler;
	/**
	 * Output is searched by a regex for the box type 2 LAN MAC.
	 */
	private static final String CmdGetWhiteLanMAC = "ifconfig br-lan";
	/**
	 * Yields a bare colon MAC with the newline removed by tr. It is used for box types 3 and 4 and
	 * always for the MAC sent to the bind endpoint, whose last two characters are taken as the
	 * final octet.
	 */
	private static final String CmdGetGlobalLanMAC = "ifconfig eth0.1 | grep 'HWaddr' | awk '{print $5}' | tr -d '\n'";
	/**
	 * Used for box type 1; its output must be a MAC followed by one whitespace character.
	 */
	private static final String CmdGetBlackLanMAC = "uci get minivpnclient.settings.serverlanmac";
	
	/**
	 * Accepts a click only when more than MIN_CLICK_DELAY_TIME milliseconds have passed since the
	 * last accepted one. With clicks at 5000 and 5800 ms the second is dropped; one at exactly
	 * 6000 is also dropped because the test is strict.
	 */
	public abstract class NoDoubleClickListener implements View.OnClickListener {
		  
		public static final int MIN_CLICK_DELAY_TIME = 1000;
		private long lastClickTime = 0;
		 
		@Override
		public void onClick(View v) {
		  long currentTime = Calendar.getInstance().getTimeInMillis();
		  if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
		   lastClickTime = currentTime;
		   onNoDoubleClick(v);
		  }
		 }
		 
		 protected abstract void onNoDoubleClick(View v);
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题，要写在加载布局文件之前  
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_bind);
		// Kept in a field because the bind task writes its results through it.
		sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		textBindInfo =  this.findViewById(R.id.textBindMAC);
		textBindCount =  this.findViewById(R.id.textBindCount);
		textErrorInfo =  this.findViewById(R.id.textErrorInfo);
		btn_bind = this.findViewById(R.id.btnBind);
		btn_unbind = this.findViewById(R.id.btnUnBind);	
		btn_back =  this.findViewById(R.id.button_backward);
		// The activity itself is the listener for all three buttons, and onClick hands each click
		// straight to onNoDoubleClick.
		btn_bind.setOnClickListener(this);
		btn_unbind.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	public void onNoDoubleClick(View v) {
		switch (v.getId()) {
		case R.id.btnBind:
			new BindAsyncTask().execute();
			// Disabled until the task's onPostExecute enables it again, so a second bind cannot
			// start while one is running.
			btn_bind.setEnabled(false);
			break;
		
		case R.id.btnUnBind:
			String unbindurl = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("shadowsocksProxyUrl", "");
			if(unbindurl.matches("^(ss://)aes-256-cfb:.*@[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{1,5}"))
			{
				new AlertDialog.Builder(this)
				.setTitle("解除綁定")
				.setMessage("解除綁定後將無法進行 Zebra VPN連線， 確定解除嗎?")
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// The VPN service's running flag is cleared before the unbind request is
						// sent.
						LocalVpnService.IsRunning = false;
						new UnbindAsyncTask().execute();
						btn_unbind.setEnabled(false);
					}  
				})
				.setNegativeButton(R.string.btn_cancel,null)
				.show();
				break;
			}
			else
			{
				Toast.makeText(this, "設備未綁定，無需解除綁定", Toast.LENGTH_SHORT).show();
				break;
			}
			
		case R.id.button_backward:
			// Result code 3 tells the caller the user left with the back button; the bind task
			// uses 2 when the box is not set up.
			this.setResult(3);
			this.finish();
			break;

		default:
			break;
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		String binddev = "";
		String bindMAC = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("bindMAC", "");
		String binduuid = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("bindUUID", "");
		String bindcounts = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("Residue","");
		// With no stored MAC the label shows a fixed "none" text; otherwise it shows the MAC and
		// the 12-character ID tail joined by "<=>". The count label is empty until a bind or
		// unbind has stored a residue.
		if(bindMAC.equals(""))
			binddev = "無";
		else
		{
			binddev = bindMAC + "<=>" + binduuid;
		}
		textBindCount.setText(bindcounts);
		textBindInfo.setText(binddev);		
	}

	@Override
	public void onClick(View v) {
		onNoDoubleClick(v);
	}
	
	/**
	 * Reports its outcome as a progress code. 0 means bound; 1 means SSH failed; 2 means the
	 * server IP or password is missing; 3 or 4 means the LAN MAC is unusable. 5 means no
	 * credentials; 6 means the bind limit is reached; 7 means no count reply or an exception; 8
	 * means the final checks failed.
	 */
	class BindAsyncTask extends AsyncTask<Void, Integer, Void>{
		private String socketurl = null;
		private String devicetype = null;
		private String deviceMAC = null;
		private String etime = null;
		private String nowtime = null;
		/**
		 * Built when the task object is created, on the UI thread, from the application context.
		 */
		SSHUtility ssh = new SSHUtility(getApplicationContext());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the activity field so that onProgressUpdate and onPostExecute can dismiss
			// it.
			dialog = ProgressDialog.show(BindActivity.this, "綁定黑盒", "正在綁定，請稍等...", false);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {			
			try{
				
				
				String selfMac = getUniquePseudoID();
				// An ID under 12 characters is replaced by a fixed one, because the stored short
				// ID is taken as the last 12 characters. A UUID string from getUniquePseudoID is
				// 36 characters, so it passes.
				if(selfMac.length() < 12)
					selfMac = "ffffffff-caa9-b316-ffff-ffff90b21035";
				String defGW = ssh.getDefaultGW();

				// Any nonzero result from the gateway login is treated as a failed connection.
				if(ssh.ConnectSSHServer(defGW) != 0)
				{
					publishProgress(1);
					ssh.CloseSessionChannel();
				}
				else
				{
					StringBuffer tmp = new StringBuffer("");
					StringBuffer whitetmp = new StringBuffer("");
					StringBuffer businesstmp = new StringBuffer("");
					String checktinc = "ls /etc/config/tinc";
					String whitebox = "ls /etc/config/minivpn";
					String checkbusiness = "ls /usr/lib/lua/luci/view/cbi/mobile_server.htm";
					// When a path exists, ls prints it followed by a newline, which is what the
					// "path\s" matches below expect. Missing paths produce no match.
					ssh.ExecCommand(checktinc, tmp);
					ssh.ExecCommand(whitebox, whitetmp);
					ssh.ExecCommand(checkbusiness, businesstmp);
					// The order of checks fixes precedence: a box with the tinc config is type 1
					// even if the others exist. Types 1 and 2 map to devicetype "1", type 3 to
					// "2", and everything else to "3".
					int boxtype=0;
					if(tmp.toString().matches("/etc/config/tinc\\s"))
					{
						boxtype=1;
						devicetype = "1";				
					}
					else if(whitetmp.toString().matches("/etc/config/minivpn\\s"))
					{
						boxtype=2;
						devicetype = "1";
					}
					else if(businesstmp.toString().matches("/usr/lib/lua/luci/view/cbi/mobile_server.htm\\s"))
					{
						boxtype=3;
						devicetype = "2";
					}
					else
					{
						boxtype=4;
						devicetype = "3";
					}
					if(boxtype ==1 || boxtype ==2 ) 
					{

						StringBuffer lanmac = new StringBuffer("");
						if(boxtype == 1)
						{				
							ssh.ExecCommand(CmdGetBlackLanMAC, lanmac);
						}
						else if(boxtype == 2)
						{
							// Because "." stops at line ends, find matches on the first line
							// holding six colon-separated hex pairs. The greedy leading .* picks
							// the last such run on that line.
							Pattern macPattern = Pattern.compile(".*([0-9A-Fa-f]{2}):([0-9A-Fa-f]{2}):([0-9A-Fa-f]{2}):([0-9A-Fa-f]{2}):([0-9A-Fa-f]{2}):([0-9A-Fa-f]{2}).*");
							StringBuffer macraw = new StringBuffer("");
							ssh.ExecCommand(CmdGetWhiteLanMAC, macraw);
							Matcher macMatcher = macPattern.matcher(macraw.toString());
							if(macMatcher.find())
							{
								String macText = macMatcher.group(1) + ":" + macMatcher.group(2) + ":" + macMatcher.group(3) + ":" + macMatcher.group(4)
								+ ":" + macMatcher.group(5) + ":" + macMatcher.group(6);
								// A newline is appended so this result passes the same
								// MAC-plus-whitespace check as the type 1 output.
								lanmac = new StringBuffer(macText + "\n");
							}
						}
						// An empty buffer, such as when the type 2 pattern found nothing, fails
						// here and ends the task with code 3.
						if(!lanmac.toString().matches("[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}\\s"))
						{
							publishProgress(3);
							return null;
						}

						String ServIP = null;
						String Servpd = null;
						// For these box types the port is fixed rather than taken from a server
						// reply.
						String servPort = "179";

						String sLanmac = lanmac.toString().replaceAll(":", "-");
						// For example, "0A:1B:2C:3D:4E:5F\n" becomes "0A-1B-2C-3D-4E-5F", the form
						// the server paths and the final deviceMAC check expect.
						sLanmac = sLanmac.replaceAll("\\s|\\t|\\n", "");
						String requestIP = "http://" + getString(R.string.server_address_old) + "/Cmds/getwanip/" + sLanmac;
						String requestPW = "http://" + getString(R.string.server_address_old) + "/Cmds/get_minivpn_info/" + sLanmac;
						String serverip = ssh.postURL(requestIP);
						String serverpd= ssh.postURL(requestPW);
						// Replies have the form "ret=<code>&<value>", and a value is taken only
						// when the code is exactly 0. The password must be one to eight
						// alphanumerics.
						String regEXip = "ret=([0-9]+)&([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})";
						String regEXpd = "ret=([0-9]+)&([0-9a-zA-Z]{1,8})";
						Pattern pat = Pattern.compile(regEXip);
						Matcher mat = pat.matcher(serverip);
						Matcher matpd = Pattern.compile(regEXpd).matcher(serverpd);

						if(mat.find() && mat.group(1).equals("0") )
							ServIP = mat.group(2);
						if(matpd.find() && matpd.group(1).equals("0"))
							Servpd = matpd.group(2);
						if(ServIP == null || Servpd == null)
						{
							publishProgress(2);
							return null;
						}						
						// Built in the same shape that the final check and the unbind button test
						// require.
						socketurl = "ss://aes-256-cfb:" + Servpd + "@" +ServIP + ":" + servPort;
						deviceMAC = sLanmac;
					}
					else
					{
						StringBuffer lanmac = new StringBuffer("");
						ssh.ExecCommand(CmdGetGlobalLanMAC, lanmac);
						String Lmac = lanmac.toString();
						Lmac = Lmac.replaceAll("\\s|\\t|\\n", "");
						// After whitespace is stripped, anything other than exactly six hex pairs
						// ends the task with code 4.
						if(!Lmac.matches("[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}"))
						{
							publishProgress(4);
							return null;
						}
						// The last octet is lowered by 2, zero-padded to two hex digits and
						// uppercased: "…:1A" gives 0x1A-2 = 0x18, so "…:18". The result is then
						// converted to dash form.
						String lastMac = Lmac.substring(Lmac.length()-2, Lmac.length());
						int parseInt = Integer.parseInt(lastMac, 16)-2;
						lastMac = String.format("%2s", Integer.toHexString(parseInt)).replace(' ', '0');
						String MACaddress = Lmac.substring(0,Lmac.length()-2) + lastMac.toUpperCase();
						MACaddress = MACaddress.replaceAll(":", "-");
						String connectInfo="";
						String servernow ="";
						String defaultServ="";

						String connectInforeq = "", defaultServerReq = "";

						// Device type "2" queries the newer server address with an extra "/3/"
						// path segment; other types use the older address.
						if(devicetype == "2")
						{
							servernow = getString(R.string.server_address_new);
							connectInforeq = "http://" + servernow + "/Cmds/get_zebra_pass/3/" + MACaddress + "/";
						}
						else
						{
							servernow = getString(R.string.server_address_old);
							connectInforeq = "http://" + servernow + "/Cmds/get_zebra_pass/" + MACaddress + "/";
						}
						defaultServerReq = "http://" + servernow + "/Cmds/get_desbymac/" + MACaddress;
						connectInfo = ssh.postURL(connectInforeq);
						defaultServ = ssh.postURL(defaultServerReq);
						// Only a reply without "ret=" is stored as the default server, so error
						// replies never overwrite it.
						if(!defaultServ.contains("ret="))
						{
							sp.edit().putString("defaultServ", defaultServ).commit();
						}

						// The dns field (group 3) is matched but not used. The IP, password, port
						// and the end and time values are taken only when ret is 0; any other
						// reply gives code 5.
						Pattern pat = Pattern.compile("ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&dns=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})&port=([0-9]{1,5})&end=([0-9]{6,10})&time=([0-9]{6,10})");
						Matcher mat = pat.matcher(connectInfo);
						if(mat.find() && mat.group(1).equals("0"))
						{
							String ip = mat.group(2);
							String pd = mat.group(4);
							String port = mat.group(5);
							etime =  mat.group(6);
							nowtime =  mat.group(7);
							socketurl = "ss://aes-256-cfb:" + pd + "@" + ip    + ":" + port;
							deviceMAC = MACaddress;						
						}
						else
						{
							publishProgress(5);
							return null;
						}	

					}
					// Final gate on the URL shape, a set device type and a dash-form MAC. The MAC
					// pattern accepts any alphanumerics, not only hex. Failing ends with code 8.
					if(socketurl.matches("^(ss://)aes-256-cfb:.*@[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{1,5}") && 
							devicetype != null && deviceMAC.matches("[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}") ) 
					{
						// The MAC sent to the bind endpoint is always re-read from eth0.1 and
						// lowered by 2 as for types 3 and 4. It relies on the command's tr having
						// removed the newline.
						StringBuffer lanmacbuffer = new StringBuffer("");
						ssh.ExecCommand(CmdGetGlobalLanMAC, lanmacbuffer);
						String LMAC = lanmacbuffer.toString();

						String lastMac = LMAC.substring(LMAC.length()-2, LMAC.length());
						int parseIntmac = Integer.parseInt(lastMac, 16)-2;
						lastMac = String.format("%2s", Integer.toHexString(parseIntmac)).replace(' ', '0');
						String MACaddress = LMAC.substring(0,LMAC.length()-2) + lastMac.toUpperCase();
						LMAC = MACaddress.replace(":","-");
						
						if(devicetype.equals("2"))
							requestBindURL = "http://" + getString(R.string.server_address_new) + "/Cmds/app_bind_bydev/";
						else
							requestBindURL = "http://" + getString(R.string.server_address_old) + "/Cmds/app_bind_bydev/";
						// The request is the bind base URL followed by the dash MAC, "/", and the
						// full phone ID.
						String bindcountreq = requestBindURL + LMAC + "/" + selfMac;
						String bindcount = ssh.postURL(bindcountreq);
						// Only digits 1 to 9 are captured, so a reply of ret=0 does not match and
						// is reported as code 7.
						String bindPattern = "ret=([1-9]+)";
						Matcher m = Pattern.compile(bindPattern).matcher(bindcount);
						if(m.find())
						{
							if(Integer.parseInt(m.group(1),10) >= totalBindCount)
								publishProgress(6);
							else
							{
								residue = totalBindCount - Integer.parseInt(m.group(1),10) - 1; 								
								// Each value is committed separately. bindUUID keeps the last 12
								// characters of the ID, and fullUUID keeps the whole ID that the
								// unbind request sends.
								sp.edit().putString("shadowsocksProxyUrl", socketurl).commit();
								sp.edit().putString("devicetype", devicetype).commit();
								sp.edit().putString("deviceMAC", deviceMAC).commit();
								sp.edit().putString("bindMAC", LMAC).commit();
								sp.edit().putString("bindUUID", selfMac.substring(selfMac.length()-12, selfMac.length())).commit();
								sp.edit().putString("fullUUID", selfMac).commit();
								sp.edit().putString("Residue", Integer.toString(residue)).commit();
								sp.edit().putString("eTime", etime).commit();
								sp.edit().putString("nowTime", nowtime).commit();
								publishProgress(0);
							}
						}
						else
						{									
							publishProgress(7);
						}

					}
					else
						publishProgress(8);
					// The finally block closes the session again, so it is closed on every path,
					// including exceptions.
					ssh.CloseSessionChannel();

				}
			}
			catch(Exception e)
			{
				// Any exception is reported as code 7, and the stack trace is shown in the error
				// label.
				publishProgress(7);
				Log.i("debug",Log.getStackTraceString(e));  
				final String stackTrace = Log.getStackTraceString(e);
				// 界面只能在主线程更新
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textErrorInfo.setText(stackTrace);
					}
				});
			}
			finally
			{
				ssh.CloseSessionChannel();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Re-enables the bind button that was disabled when the task started.
			btn_bind.setEnabled(true);
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			super.onProgressUpdate(params);
			dialog.dismiss();
			// Code 0 refreshes the labels through onResume. Code 3 returns result 2 and closes the
			// screen. Code 6 shows the bind-limit message. Every other code shows one generic
			// failure toast.
			if(params[0] == 0)
			{
				Toast.makeText(getApplicationContext(), "綁定成功", Toast.LENGTH_SHORT).show();
				onResume();
			}
			else if (params[0] == 3)
			{
				Toast.makeText(getApplicationContext(), "綁定失敗, 黑白盒還未設置，請先設定", Toast.LENGTH_SHORT).show();
				setResult(2);
				finish();	
			}
			else if(params[0] == 6)
			{
				Toast.makeText(getApplicationContext(), "綁定失敗, 綁定次數超過 5 次", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "綁定失敗, 請連接黑盒重新綁定", Toast.LENGTH_SHORT).show();
			}
		}	
	}
	class UnbindAsyncTask extends AsyncTask<Void, Integer, Void>{
		private String devicetype = null;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(BindActivity.this, "解除綁定", "正在解除綁定，請稍等...", false);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				SSHUtility ssh = new SSHUtility(getApplicationContext());
				String uuid = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("fullUUID", "");
				String bindMAC = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("bindMAC", "");
				// The endpoint is picked from the stored device type, matching the server that the
				// bind request used.
				if(getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("devicetype", "").equals("2"))
					requestUnBindURL = "http://" + getString(R.string.server_address_new) + "/Cmds/app_unbind_bydev/";
				else
					requestUnBindURL = "http://" + getString(R.string.server_address_old) + "/Cmds/app_unbind_bydev/";
				// Sends the MAC and full ID that the bind task stored.
				String unbindcountreq = requestUnBindURL + bindMAC + "/" + uuid;
				String unbindRet = ssh.postURL(unbindcountreq);
				// Negative codes are allowed: -1 means failure. Any other value n gives a residue
				// of 6-n-1, so ret=1 stores 4.
				String unbindPattern = "ret=(-?[0-9]+)";
				Matcher m = Pattern.compile(unbindPattern).matcher(unbindRet);
				if(m.find())
				{
					if(Integer.parseInt(m.group(1),10) == -1)
						publishProgress(1);
					else
					{
						residue = totalBindCount - Integer.parseInt(m.group(1),10) - 1;
						SharedPreferences sp1 = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
						// Clearing the URL is what makes the unbind button report the device as
						// not bound next time.
						sp1.edit().putString("shadowsocksProxyUrl", "").commit();
						sp1.edit().putString("devicetype", devicetype).commit();
						sp1.edit().putString("deviceMAC", "").commit();
						sp1.edit().putString("bindMAC", "").commit();
						sp1.edit().putString("bindUUID", "").commit();
						sp1.edit().putString("defaultServ", "").commit();
						sp1.edit().putString("serverMAC", "").commit();
						sp1.edit().putString("serverID","").commit();
						sp1.edit().putString("serverName","").commit();
						sp1.edit().putString("eTime","").commit();
						sp1.edit().putString("nowTime","").commit();
						sp1.edit().putString("Residue", Integer.toString(residue)).commit();

						publishProgress(0);
					}
				}
				else
					publishProgress(1);
			}
			catch(Exception e) 
			{
				// An exception is reported with the same failure code, and the trace is written to
				// external storage.
				publishProgress(1);
				Log.i("debug",Log.getStackTraceString(e));  
				saveCrashInfo2File(Log.getStackTraceString(e));  

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			super.onProgressUpdate(params);
			dialog.dismiss();
			// Success refreshes the labels from the now-cleared preferences; every other code
			// shows a generic failure toast.
			if(params[0] == 0)
			{
				Toast.makeText(getApplicationContext(), "解除綁定成功", Toast.LENGTH_SHORT).show();
				onResume();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "解除綁定失敗, 請確定是否連接網絡", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Re-enables the unbind button that was disabled when the user confirmed.
			btn_unbind.setEnabled(true);
		}
	}

	/**
	 * Reads the Wi-Fi MAC in dash form. The connection info is fetched first; if Wi-Fi is off, it
	 * is then switched on and straight back off.
	 */
	public String getMacAddress(){  
		String macAddress= ""; 
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
		WifiInfo info = (null == wifiManager ? null : wifiManager.getConnectionInfo());       
		if (!wifiManager.isWifiEnabled()) {      
			wifiManager.setWifiEnabled(true);     
			wifiManager.setWifiEnabled(false);    
		}  
		if (null != info) {  
			macAddress = info.getMacAddress();  
		}
		macAddress= macAddress.replaceAll(":","-");
		return macAddress;  
	}
	
	public String getUniqueID()
	{
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash fills the high 64 bits. The low 64 bits combine the device ID hash,
		// shifted up 32, with the SIM serial hash. String concatenation turns a null value into
		// "null", which still hashes.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode()); 
		String uniqueId = deviceUuid.toString();
		return uniqueId;
	}
	
	/**
	 * Writes the text to a new file named "zb-<formatted time>-<millis>.log" in the external
	 * storage root, only when that storage is mounted. Write errors are logged and swallowed, and
	 * the return value is always null.
	 */
	private String saveCrashInfo2File(String logstring) {
	    String CACHE_CRASH_LOG = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator ;

	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	    try {
	        long timestamp = System.currentTimeMillis();
	        String time = formatter.format(new Date());
	        String fileName = "zb-" + time + "-" + timestamp+".log";
	        // SD卡是否可用
	        if (Environment.getExternalStorageState().equals(
	                Environment.MEDIA_MOUNTED)) {
	            File folder = new File(CACHE_CRASH_LOG);
	            //if folder doesn't exist,create one folder
	            if (!folder.exists()) {
	                folder.mkdirs();
	            }
	            File file = new File(folder.getAbsolutePath()+File.separator+fileName);
	            if(!file.exists())
	            	file.createNewFile();
	            FileWriter fileWriter = new FileWriter(file);
	            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
	            bufferedWriter.write(logstring);
	            bufferedWriter.flush();
	            bufferedWriter.close();
	        }
	    } catch (Exception e) {
	        Log.e("", "an error occured while writing file...", e);
	    }
	    return null;
	}
	
	public static String getUniquePseudoID() {
	    // ID built from the lengths of the device's build properties
	    String m_szDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10) ;
	    String serial = null;
	    String m_szDevID = "";
	    try {
	        // SERIAL is read by reflection; if that fails for any reason, a fixed serial is hashed
	        // instead. Either way the result is a 36-character UUID string whose hash halves come
	        // from the short ID and the serial.
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	        m_szDevID = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    } catch (Exception exception) {
	        // String needs to be initialized
	        serial = "123456789"; // some value
	        m_szDevID =  new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    }
	    // Combine the values using the UUID class to create an identifier
	    return m_szDevID;
	}
}
