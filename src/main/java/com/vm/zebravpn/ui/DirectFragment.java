package com.vm.zebravpn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vm.zebravpn.R;
import com.vm.zebravpn.core.LocalVpnService;
import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.core.TunnelSelfTest;
import com.vm.zebravpn.ssh.SSHUtility;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the status listener so LocalVpnService can push status changes, log lines and
 * connection messages into this view; onClick is implemented but has an empty body.
 */
public class DirectFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, LocalVpnService.onStatusChangedListener {

    private static final String TAG = TabMainActivity.class.getSimpleName();
    /**
     * Matches the result of the VPN consent activity in onActivityResult to the request made in
     * MyAsyncTask.onPostExecute.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 1985;

    private ToggleButton tbBulb;
    /**
     * Static, so shared by all instances; onInfoConnect increments it on each non-success message
     * and resets it to zero on success.
     */
    private static int errorCount = 0;
    private static final String PREF_NAME = "config";
    /**
     * These three statics stay null until isBindwithBlack finds a valid stored URL;
     * RefreshProxyUrlAsyncTask returns early while DeviceMAC or DeviceType is null.
     */
    private static String DeviceType = null;
    private static String DeviceMAC = null;
    private static String UUID = null;
    private TextView connectStatus;
    /**
     * Holds the last result of isBindwithBlack, so it is empty whenever the stored URL fails the
     * format check; startVPNService validates and publishes it.
     */
    private String ProxyUrl = null;
    private TextView bindServer;
    private TextView ETime;

    /**
     * Reused by onLogReceived on every call to turn the current time into hour, minute and second
     * fields.
     */
    private Calendar mCalendar;

    private Pattern server_mac_p;

    /**
     * Started when the service reports running, and stopped when it reports stopped or when the
     * device check in MyAsyncTask fails.
     */
    private TunnelSelfTest m_tunnelTest = new TunnelSelfTest();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCalendar = Calendar.getInstance();
        // Registration here is undone in onDestroy, so the listener spans the fragment's whole
        // lifetime rather than only its view.
        LocalVpnService.addOnStatusChangedListener(this);
    }

    /**
     * Create a new instance of DirectFragment, providing "index" as an
     * argument.
     */
    public static DirectFragment newInstance(int index) {
        DirectFragment f = new DirectFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public String isBindwithBlack() {
        String socketURL = getActivity().getSharedPreferences(PREF_NAME,
                Activity.MODE_PRIVATE).getString("shadowsocksProxyUrl",
                "");
        if (!socketURL
                .matches("^(ss://)aes-256-cfb:.*@[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{1,5}")) {
            socketURL = "";
        } else {
            DeviceMAC = getActivity().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE).getString("deviceMAC", "");
            DeviceType = getActivity().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE).getString("devicetype", "");
            UUID = getActivity().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE).getString("fullUUID", "");
        }
        return socketURL;
    }

    /**
     * Type "1" gets a fixed label; type "2" gets serverName, falling back to defaultServ when
     * serverName is empty. Any other type, including "3" or a missing value, gives an empty label.
     */
    private String getBindServer() {
        String devType = getActivity().getSharedPreferences(PREF_NAME,
                Activity.MODE_PRIVATE).getString("devicetype", "");
        String s = "";
        if (devType.equals("1")) {
            s = "Zebra-白機";
        } else if (devType.equals("2")) {
            s = getActivity().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE).getString("serverName", "");
            String default_serv = getActivity().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE)
                    .getString("defaultServ", "");
            if (s.equals("")) {
                s = default_serv;
            }
        }
        return s;
    }

    /**
     * For every device type except "1", an eTime of exactly eight digits is split 4-2-2 behind a
     * prefix, so "12345678" shows as "1234-56-78". Any other stored value leaves the text empty.
     */
    private String getETime() {
        String s = "";
        String devType = getActivity().getSharedPreferences(PREF_NAME,
                Activity.MODE_PRIVATE).getString("devicetype", "");
        if (!devType.equals("1")) {
            String eTime = getActivity().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE).getString("eTime", "");
            String regEX = "[0-9]{8}";
            Pattern pat = Pattern.compile(regEX);
            Matcher mat = pat.matcher(eTime);
            if (mat.matches() == true) {
                s = "到期時間: " + eTime.substring(0, 4) + "-"
                        + eTime.substring(4, 6) + "-" + eTime.substring(6, 8);
            }
        }
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The toggle stays hidden until a valid proxy URL is stored, so the VPN cannot be started
        // without a bound configuration.
        View view = inflater.inflate(R.layout.fragment_direct, container,
                false);
        tbBulb = view.findViewById(R.id.directconnect);
        bindServer = view.findViewById(R.id.txtBindServer);
        bindServer.setText(getBindServer());
        ETime = view.findViewById(R.id.textETime);
        ETime.setText(getETime());
        server_mac_p = Pattern.compile("[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}"
                + "[0-9]{2}-[0-9]{2}");
        connectStatus = view.findViewById(R.id.textdirectvpn);
        ProxyUrl = isBindwithBlack();
        if (ProxyUrl.equals("")) {
            connectStatus.setText(Contents.VPN_INIT_INFO);
            connectStatus.setTextColor(Color.BLACK);
            tbBulb.setVisibility(View.INVISIBLE);
        } else {
            connectStatus.setText(Contents.VPN_DISCONNECTED);
            connectStatus.setTextColor(Color.BLACK);
            tbBulb.setVisibility(View.VISIBLE);
        }
        // The listener is attached after the initial state is set, and no setChecked call is made
        // here, so building the view never triggers onCheckedChanged.
        tbBulb.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when the requested state differs from the shared IsRunning flag, which turns
        // programmatic setChecked calls that mirror the flag into no-ops.
        if (LocalVpnService.IsRunning != isChecked) {
            // The toggle stays disabled until a result arrives; it is re-enabled by
            // onStatusChanged, a cancelled consent, an invalid URL in startVPNService, or a failed
            // device check.
            tbBulb.setEnabled(false);
            if (isChecked) {
                new MyAsyncTask().execute();
            } else {
                // Stopping only clears the shared IsRunning flag; no stopService call is made
                // here.
                LocalVpnService.IsRunning = false;
                tbBulb.setEnabled(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a URL saved after the view was created shows the toggle and
        // server label without recreating the view.
        ProxyUrl = isBindwithBlack();

        if (ProxyUrl.equals("")) {
            connectStatus.setGravity(Gravity.START);
            connectStatus.setText(Contents.VPN_INIT_INFO);
            connectStatus.setTextColor(Color.BLACK);
            tbBulb.setVisibility(View.INVISIBLE);
            bindServer.setVisibility(View.INVISIBLE);
        } else {
            connectStatus.setGravity(Gravity.CENTER);
            tbBulb.setVisibility(View.VISIBLE);
            bindServer.setVisibility(View.VISIBLE);
            bindServer.setText(getBindServer());
            ETime.setText(getETime());
            // Because IsRunning already equals the new checked state, onCheckedChanged sees no
            // difference and starts nothing.
            if (LocalVpnService.IsRunning) {
                tbBulb.setChecked(true);
            } else {
                tbBulb.setChecked(false);
            }
        }
        // A missing BLANCE value defaults to "0" and selects global mode; any other value clears
        // it. The flag is written to the shared ProxyConfig.Instance rather than kept in the
        // fragment.
        String Blance = getActivity().getSharedPreferences(PREF_NAME,
                Activity.MODE_PRIVATE).getString("BLANCE", "0");
        if (Blance.equals("0")) {
            ProxyConfig.Instance.globalMode = true;
        } else {
            ProxyConfig.Instance.globalMode = false;
        }
    }

    /**
     * Returns null when the package manager is null or the lookup throws, and logs the case
     * instead of propagating it.
     */
    String getVersionName() {
        PackageInfo packageInfo = null;
        String version = null;
        PackageManager packageManager = getActivity().getPackageManager();

        if (packageManager == null) {
            Log.e(TAG, "null package manager is impossible");
        } else {
            try {
                packageInfo = packageManager.getPackageInfo(getActivity()
                        .getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "package not found is impossible", e);
            }
        }

        return version;
    }

    boolean isValidUrl(String url) {
        try {
            if (url == null || url.isEmpty())
                return false;

            if (url.startsWith("ss://")) {
                return true;
            }

            Uri uri = Uri.parse(url);
            if (("http".equals(uri.getScheme()) || "https".equals(uri
                    .getScheme()))
                    && uri.getHost() != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onLogReceived(String logString) {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // At 9:05:03, "starting..." becomes "[09:05:03] starting...\n", which is printed to
        // standard output rather than shown in the view.
        logString = String.format("[%1$02d:%2$02d:%3$02d] %4$s\n",
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND),
                logString);
        System.out.println(logString);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onInfoConnect(String logString) {
        // Every text other than the two success constants counts as an error, including
        // VPN_DISCONNECTED and VPN_CONNECTING. Each such call therefore starts a new refresh task,
        // and startVPNService itself triggers one when it reports connecting.
        if (!logString.equals(Contents.VPN_CONNECTED)
                && !logString.equals(Contents.VPN_STATUSSUCCESS)) {
            errorCount++;
            connectStatus.setTextColor(Color.RED);
            new RefreshProxyUrlAsyncTask().execute();
        } else {
            // Opaque green in ARGB form: alpha FF, red 00, green CD, blue 00.
            connectStatus.setTextColor(0xFF00CD00);
            errorCount = 0;
        }
        connectStatus.setText(logString);
    }

    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
        // Re-enables the toggle that onCheckedChanged disabled, then logs the status and reloads
        // the expiry label, which a refresh may have changed.
        tbBulb.setEnabled(true);
        onLogReceived(status);
        ETime.setText(getETime());
        if (!isRunning) {
            onInfoConnect(Contents.VPN_DISCONNECTED);
            m_tunnelTest.stop();
        } else {
            m_tunnelTest.start();
            onInfoConnect(Contents.VPN_CONNECTINGSTATUS);
        }
        // Both values must be exactly eight digits, or the expiry check is skipped. Eight digits
        // always fit in an int, because 99,999,999 is below the int maximum.
        String eTime = getActivity().getSharedPreferences(PREF_NAME,
                Activity.MODE_PRIVATE).getString("eTime", "");
        String nowTime = getActivity().getSharedPreferences(PREF_NAME,
                Activity.MODE_PRIVATE).getString("nowTime", "");
        String regEX = "[0-9]{8}";
        Pattern pat = Pattern.compile(regEX);
        Matcher mat1 = pat.matcher(eTime);
        Matcher mat2 = pat.matcher(nowTime);
        if ((mat1.matches() == true) && (mat2.matches() == true)) {
            int etime = Integer.valueOf(eTime);
            int nowtime = Integer.valueOf(nowTime);
            // Compared as plain numbers, so eTime 12345678 with nowTime 12345679 counts as
            // expired. The expiry message then overrides the text set above by onInfoConnect, and
            // unchecking the toggle while IsRunning is true clears the flag through
            // onCheckedChanged.
            if (etime < nowtime) {
                connectStatus.setText("您的套餐已過期，請及時續費");
                connectStatus.setTextColor(Color.rgb(255, 0, 0));
                tbBulb.setChecked(false);
            }
        }
    }

    /**
     * An invalid URL shows a toast and re-enables the toggle. Otherwise the URL is written to the
     * static LocalVpnService.ProxyUrl before startService is called.
     */
    private void startVPNService() {
        if (!isValidUrl(ProxyUrl)) {
            Toast.makeText(getActivity(), R.string.err_invalid_url,
                    Toast.LENGTH_SHORT).show();
            tbBulb.setEnabled(true);
            return;
        } else {
            onInfoConnect(Contents.VPN_CONNECTING);
            onLogReceived("starting...");
            LocalVpnService.ProxyUrl = ProxyUrl;
            getActivity()
                    .startService(
                            new Intent(getActivity(), LocalVpnService.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A refused consent unchecks the toggle; IsRunning is still false at that point, so
        // onCheckedChanged does nothing, and the toggle is re-enabled here.
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startVPNService();
            } else {
                tbBulb.setChecked(false);
                tbBulb.setEnabled(true);
                onLogReceived("canceled.");
            }
        }
    }

    @Override
    public void onDestroy() {
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }

    /**
     * Runs the device-existence check off the UI thread before the VPN may start; its boolean
     * result decides in onPostExecute whether to proceed.
     */
    class MyAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean flag = true;
            // Types other than "2" and "3" skip the server check and count as allowed.
            if (!DeviceType.equals("2") && !DeviceType.equals("3"))
                return flag;
            SSHUtility ssh = new SSHUtility(getActivity());
            String regEX = "ret=([0-9])";
            String connectInforeq = "";
            // Type "2" asks the server named by server_address_new and type "3" the one named by
            // server_address_old; both use the same path built from the static MAC and UUID.
            if (DeviceType.equals("2")) {
                connectInforeq = "http://"
                        + getString(R.string.server_address_new)
                        + "/Cmds/device_exist_by_app/" + DeviceMAC + "/"
                        + UUID;
            } else {
                connectInforeq = "http://"
                        + getString(R.string.server_address_old)
                        + "/Cmds/device_exist_by_app/" + DeviceMAC + "/"
                        + UUID;
            }

            String connectInfo = ssh.postURL(connectInforeq);

            // Passes only when the response contains "ret=" followed by the single digit 0.
            // "ret=1" or no match fails, and "ret=10" also fails, because the group captures only
            // one digit.
            Pattern pat = Pattern.compile(regEX);
            Matcher mat = pat.matcher(connectInfo);
            if (mat.find() == true && mat.group(1).equals("0")) {
                flag = true;
            } else {
                flag = false;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (res) {
                // prepare returns null when VPN consent is already held, so the service starts
                // directly; otherwise the consent screen opens and the flow continues in
                // onActivityResult.
                Intent intent = LocalVpnService.prepare(getActivity());
                if (intent == null) {
                    startVPNService();
                } else {
                    startActivityForResult(intent,
                            START_VPN_SERVICE_REQUEST_CODE);
                }
            } else {
                // IsRunning is cleared before the toggle is unchecked, so the later
                // setChecked(false) matches the flag and does not re-enter onCheckedChanged.
                LocalVpnService.IsRunning = false;
                onInfoConnect("此設備已被移除，請重新綁定");
                m_tunnelTest.stop();
                tbBulb.setEnabled(true);
                tbBulb.setChecked(false);
            }
        }

    }

    /**
     * Re-fetches the server address and password for the bound device and patches the first proxy
     * entry in ProxyConfig and the stored URL when they differ. It is started from onInfoConnect
     * on every non-success message.
     */
    class RefreshProxyUrlAsyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Returns early until isBindwithBlack has loaded the statics from a valid stored
                // URL.
                if (DeviceMAC == null || DeviceType == null)
                    return null;
                SSHUtility ssh = new SSHUtility(getActivity());
                SharedPreferences sp = getActivity().getSharedPreferences(
                        PREF_NAME, Activity.MODE_PRIVATE);
                // Type "1" needs two requests, one for the address and one for the password. The
                // config is updated only when both responses begin their match with ret=0, and the
                // port is always fixed at 443.
                if (DeviceType.equals("1")) {
                    String regEXip = "ret=([0-9]+)&([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})";
                    String regEXpd = "ret=([0-9]+)&([0-9a-zA-Z]+)";
                    String serverip = ssh.postURL("http://"
                            + getString(R.string.server_address_old)
                            + "/Cmds/getwanip/"
                            + DeviceMAC);
                    String serverpd = ssh.postURL("http://"
                            + getString(R.string.server_address_old)
                            + "/Cmds/get_minivpn_info/"
                            + DeviceMAC);
                    Pattern pat = Pattern.compile(regEXip);
                    Matcher mat = pat.matcher(serverip);

                    Pattern patpd = Pattern.compile(regEXpd);
                    Matcher matpd = patpd.matcher(serverpd);

                    if (mat.find() == true && mat.group(1).equals("0")) {
                        if (matpd.find() == true && matpd.group(1).equals("0")) {
                            String ServIP = mat.group(2);
                            sp.edit().putString("serverIP", ServIP)
                                    .commit();
                            String Servpd = matpd.group(2);
                            // The first entry of m_ProxyList is cast to ShadowsocksConfig and
                            // changed in place, so the new address and password apply to that
                            // shared object.
                            ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList
                                    .get(0);

                            // Both the config and the stored URL change only when the address
                            // differs, so a new password with an unchanged address leaves them as
                            // they are.
                            if (!config.ServerAddress.getAddress().getHostAddress().equals(
                                    ServIP)) {
                                String newProxyUrl = "ss://aes-256-cfb:"
                                        + Servpd + "@" + ServIP + ":" + 443;
                                try {
                                    InetAddress newAddress = InetAddress
                                            .getByName(ServIP);
                                    config.ServerAddress = new InetSocketAddress(
                                            newAddress, 443);
                                    config.Password = Servpd;
                                } catch (Exception e) {
                                }
                                // The new URL is saved after the inner try block, so it is stored
                                // whether or not resolving the address succeeded.
                                sp.edit()
                                        .putString("shadowsocksProxyUrl",
                                                newProxyUrl).commit();
                            }
                            System.out.println("No need reflash proxy url");
                        }
                    }
                } else if (DeviceType.equals("2") || DeviceType.equals("3")) {
                    String connectInforeq = "";
                    String server_mac = getActivity().getSharedPreferences(
                            PREF_NAME, Activity.MODE_PRIVATE).getString(
                            "serverMAC", "");
                    // Without a stored serverMAC, the device's own pass is fetched; type "2" adds
                    // a "3/" path segment on the new server, while type "3" uses the old server.
                    if (server_mac == null || server_mac.equals("")) {
                        if (DeviceType.equals("2")) {
                            connectInforeq = "http://"
                                    + getString(R.string.server_address_new)
                                    + "/Cmds/get_zebra_pass/3/"
                                    + DeviceMAC + "/";
                        } else {
                            connectInforeq = "http://"
                                    + getString(R.string.server_address_old)
                                    + "/Cmds/get_zebra_pass/"
                                    + DeviceMAC + "/";
                        }
                        // Seven groups: status, ip, dns, password of six to ten letters or digits,
                        // port of one to four digits, end time and current time. Only groups 2, 4,
                        // 5, 6 and 7 are used below.
                        String regEX = "ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&dns=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})&port=([0-9]{1,4})&end=([0-9]{6,10})&time=([0-9]{6,10})";
                        String connectInfo = ssh.postURL(connectInforeq);
                        Pattern pat = Pattern.compile(regEX);
                        Matcher mat = pat.matcher(connectInfo);
                        if (mat.find() == true && mat.group(1).equals("0")) {
                            String etime = mat.group(6);
                            String nowtime = mat.group(7);
                            // These two values are what getETime and the expiry check in
                            // onStatusChanged read back.
                            sp.edit().putString("eTime", etime)
                                    .commit();
                            sp.edit()
                                    .putString("nowTime", nowtime)
                                    .commit();
                            ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList
                                    .get(0);
                            String hostip = config.ServerAddress.getAddress()
                                    .getHostAddress();
                            System.out.println(hostip + "-" + mat.group(2));
                            // Updates happen only when the address changes; the port comes from
                            // group 5 of the response.
                            if (!hostip.equals(mat.group(2))) {

                                String newProxyUrl = "ss://aes-256-cfb:"
                                        + mat.group(4) + "@" + mat.group(2)
                                        + ":" + mat.group(5);
                                try {
                                    int port = Integer.parseInt(mat.group(5),
                                            10);
                                    InetAddress newAddress = InetAddress
                                            .getByName(mat.group(2));
                                    config.ServerAddress = new InetSocketAddress(
                                            newAddress, port);
                                    config.Password = mat.group(4);
                                    System.out.println("reflash proxy url success");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sp.edit()
                                        .putString("shadowsocksProxyUrl",
                                                newProxyUrl).commit();
                            }
                            System.out.println("No need reflash proxy url");
                        }
                    } else {
                        // Math.random() is in [0, 1), so multiplying by 5 and truncating gives an
                        // index from 0 to 4; for example, 0.73 × 5 = 3.65 gives index 3, which is
                        // "179".
                        String[] ports = { "25", "110", "123", "179", "3389" };
                        int index = (int) (Math.random() * ports.length);
                        String randomPort = ports[index];
                        if (DeviceType.equals("2")) {
                            connectInforeq = "http://"
                                    + getString(R.string.server_address_new)
                                    + "/Cmds/get_server_by_App/"
                                    + server_mac + "/" + randomPort;
                            // The type "2" response carries its own port of two to five digits,
                            // and that port, not randomPort, goes into the config and the URL;
                            // randomPort is only sent in the request.
                            String regEX = "ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})&port=([0-9]{2,5})";
                            String connectInfo = ssh.postURL(connectInforeq);
                            Pattern pat = Pattern.compile(regEX);
                            Matcher mat = pat.matcher(connectInfo);
                            if (mat.find() == true && mat.group(1).equals("0")) {
                                ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList
                                        .get(0);
                                String hostip = config.ServerAddress
                                        .getAddress().getHostAddress();
                                System.out.println(hostip + "-" + mat.group(2));
                                // Here a changed password alone is also enough to rebuild the
                                // config and the stored URL.
                                if (!hostip.equals(mat.group(2)) || !config.Password.equals(mat.group(3))) {

                                    String newProxyUrl = "ss://aes-256-cfb:"
                                            + mat.group(3) + "@" + mat.group(2)
                                            + ":" + mat.group(4);
                                    try {
                                        int port = Integer.parseInt(
                                                mat.group(4), 10);
                                        InetAddress newAddress = InetAddress
                                                .getByName(mat.group(2));
                                        config.ServerAddress = new InetSocketAddress(
                                                newAddress, port);
                                        config.Password = mat.group(3);
                                        System.out
                                                .println("reflash proxy url success");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    sp.edit()
                                            .putString(
                                                    "shadowsocksProxyUrl",
                                                    newProxyUrl).commit();
                                }
                                System.out.println("No need reflash proxy url");
                            }
                        } else if (DeviceType.equals("3")) {
                            connectInforeq = "http://"
                                    + getString(R.string.server_address_old)
                                    + "/Cmds/get_server_by_App/"
                                    + server_mac + "/" + randomPort;
                            // The type "3" response has no port, so randomPort itself becomes the
                            // port in both the config and the saved URL.
                            String regEX = "ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})";
                            String connectInfo = ssh.postURL(connectInforeq);
                            Pattern pat = Pattern.compile(regEX);
                            Matcher mat = pat.matcher(connectInfo);
                            if (mat.find() == true && mat.group(1).equals("0")) {
                                ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList
                                        .get(0);
                                String hostip = config.ServerAddress
                                        .getAddress().getHostAddress();
                                System.out.println(hostip + "-" + mat.group(2));
                                if (!hostip.equals(mat.group(2)) || !config.Password.equals(mat.group(3))) {
                                    String newProxyUrl = "ss://aes-256-cfb:"
                                            + mat.group(3) + "@" + mat.group(2)
                                            + ":" + randomPort;
                                    try {
                                        int port = Integer.parseInt(
                                                randomPort, 10);
                                        InetAddress newAddress = InetAddress
                                                .getByName(mat.group(2));
                                        config.ServerAddress = new InetSocketAddress(
                                                newAddress, port);
                                        config.Password = mat.group(3);
                                        System.out
                                                .println("reflash proxy url success");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    sp.edit()
                                            .putString(
                                                    "shadowsocksProxyUrl",
                                                    newProxyUrl).commit();
                                }
                                System.out.println("No need reflash proxy url");
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // Any exception from a request, from parsing or from the cast ends the refresh
                // with only this printed line; nothing is reported to the view.
                System.out.println("reflash proxy url failed");
            }
            return null;
        }

    }
}
