package com.vm.zebravpn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vm.zebravpn.R;
import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.ssh.SSHUtility;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwipeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Assigned in SelectListener.onClick just before SwitchServer starts, so the thread writes
     * through the handle from the most recent click.
     */
    private SharedPreferences sp;
    private Activity activity;
    /**
     * Each map needs "imgstatus" as an Integer resource id and "servername" and "serverMAC" as
     * Strings, because getView casts them without checks.
     */
    private List<Map<String, Object>> serverData;                                                     //用於儲存server 代號，ＧＵＩ顯示名稱與對應MAC

    private static final String PREF_NAME = "config";                                                //config.xml檔的存取名稱

    /**
     * Keeps the caller's list itself, and getCount and getView read it on every call, so later
     * edits to that list change what the adapter reports.
     */
    public SwipeListAdapter(Activity a, List<Map<String, Object>> serverData) {
        this.serverData = serverData;
        activity = a;
    }

    public int getCount() {
        return serverData.size();
    }

    public Object getItem(int arg0) {
        return serverData.get(arg0);
    }

    /**
     * The id is just the position, so it follows the row's place in the list and not the server it
     * shows.
     */
    public long getItemId(int arg0) {
        return arg0;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {                    //建立List View（搜尋伺服器與選擇伺服器）
        ViewHolder holder;
        // The inflater is fetched on the first getView call and reused for every later row.
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only for
        // newly inflated rows. Every field is still rebound below because a recycled view carries
        // the previous row's values.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.serveritem, null);
            holder.serverName = convertView.findViewById(R.id.txt_servername);
            holder.serverStatus = convertView.findViewById(R.id.img_status);
            holder.serverSelect = convertView.findViewById(R.id.button_select);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.serverStatus.setBackgroundResource((int) serverData.get(position).get("imgstatus"));
        holder.serverName.setText((String) serverData.get(position).get("servername"));
        holder.serverMAC = (String) serverData.get(position).get("serverMAC");
        // A new listener is made on each bind to capture the current position, so a recycled
        // button never keeps its old row's index.
        holder.serverSelect.setOnClickListener(new SelectListener(position));

        return convertView;
    }

    public final class ViewHolder {
        public String serverMAC;
        public TextView serverName;
        public ImageView serverStatus;
        public Button serverSelect;
    }

    /**
     * Runs off the UI thread because it makes a network request. It reads devicetype and serverMAC
     * from the same preferences the click listener has just committed.
     */
    public class SwitchServer extends Thread {
        private Context context;

        public SwitchServer(Context context) {
            this.context = context;
        }

        public void run() {
            String DeviceType = context.getSharedPreferences(PREF_NAME, 0).getString("devicetype", "");
            // Any device type other than "2" or "3" ends the thread without doing anything.
            if (DeviceType.equals("2") || DeviceType.equals("3")) {
                SSHUtility ssh = new SSHUtility(context);
                String server_mac = context.getSharedPreferences(PREF_NAME, 0).getString("serverMAC", "");
                String[] ports = new String[]{"25", "110", "123", "179", "3389"};
                // Math.random() lies in [0,1), so index is 0 to 4; for example, 0.7 * 5 = 3.5
                // truncates to 3 and picks "3389". The chosen port is sent as the last path
                // segment of the request.
                int index = (int) (Math.random() * ports.length);
                String randomPort = ports[index];
                if (DeviceType.equals("2")) {
                    String connectInforeq = "http://" + context.getString(R.string.server_address_new) + "/Cmds/get_server_by_App/" + server_mac + "/" + randomPort;
                    // Group 1 is the result code, 2 a dotted IPv4 address, 3 a password of 6 to 10
                    // alphanumerics and 4 a port of 2 to 5 digits. find() lets the match sit
                    // anywhere in the reply.
                    String regEX = "ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})&port=([0-9]{2,5})";
                    String connectInfo = ssh.postURL(connectInforeq);
                    Pattern pat = Pattern.compile(regEX);
                    Matcher mat = pat.matcher(connectInfo);
                    if (mat.find()) {
                        // Only result code "0" leads to an update; any other code, or no match,
                        // leaves the proxy unchanged.
                        if (mat.group(1).equals("0")) {
                            try {
                                // Expects the first proxy entry to be a ShadowsocksConfig. A
                                // different type or an empty list throws, the catch below handles
                                // it, and config stays as it was.
                                ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList.get(0);
                                String hostip = config.ServerAddress.getAddress().getHostAddress();
                                System.out.println(hostip + "-" + mat.group(2));
                                // Rewrites only when the IP text or the password differs, so a
                                // reply matching the current settings leaves both the config and
                                // the preferences untouched.
                                if (!hostip.equals(mat.group(2)) || !config.Password.equals(mat.group(3))) {
                                    String newProxyUrl = "ss://aes-256-cfb:" + mat.group(3) + "@" + mat.group(2) + ":" + mat.group(4);
                                    int port = Integer.parseInt(mat.group(4));
                                    InetAddress newAddress = InetAddress.getByName(mat.group(2));
                                    // Mutates the shared config object in place, so any code that
                                    // reads this entry afterwards sees the new address and
                                    // password.
                                    config.ServerAddress = new InetSocketAddress(newAddress, port);
                                    config.Password = mat.group(3);
                                    System.out.println("reflash proxy url success");
                                    // commit() writes synchronously, which is acceptable here
                                    // because this runs on the worker thread.
                                    sp.edit().putString("shadowsocksProxyUrl", newProxyUrl).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            System.out.println("No need reflash proxy url");
                        }
                    }
                } else {
                    // Device type "3" uses the server_address_old host, whose reply has no port
                    // group, so the randomly chosen request port also becomes the proxy port.
                    String connectInforeq = "http://" + context.getString(R.string.server_address_old) + "/Cmds/get_server_by_App/" + server_mac + "/" + randomPort;
                    String regEX = "ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})";
                    String connectInfo = ssh.postURL(connectInforeq);
                    Pattern pat = Pattern.compile(regEX);
                    Matcher mat = pat.matcher(connectInfo);
                    if (mat.find()) {
                        if (mat.group(1).equals("0")) {
                            ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.m_ProxyList.get(0);
                            String hostip = config.ServerAddress.getAddress().getHostAddress();
                            System.out.println(hostip + "-" + mat.group(2));
                            if (!hostip.equals(mat.group(2)) || !config.Password.equals(mat.group(3))) {
                                String newProxyUrl = "ss://aes-256-cfb:" + mat.group(3) + "@" + mat.group(2) + ":" + randomPort;
                                try {
                                    // randomPort is always one of the fixed numeric entries above,
                                    // so this parse cannot fail.
                                    int port = Integer.parseInt(randomPort, 10);
                                    InetAddress newAddress = InetAddress.getByName(mat.group(2));
                                    config.ServerAddress = new InetSocketAddress(newAddress, port);
                                    config.Password = mat.group(3);
                                    System.out.println("reflash proxy url success");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Sits outside the try, so the new URL is saved whether or not the
                                // in-memory update above succeeded.
                                sp.edit().putString("shadowsocksProxyUrl", newProxyUrl).commit();
                            }
                            System.out.println("No need reflash proxy url");
                        }
                    }
                }

            }
        }
    }

    private class SelectListener implements View.OnClickListener {

        // constructor
        public SelectListener(int inPosition) {
            mPosition = inPosition;
        }

        /**
         * Fixed at construction, with one listener per bound row.
         */
        int mPosition;

        public void onClick(View v) {                                                                //紀錄選擇伺服器的MAC資訊寫入config.xml

            Context context = v.getContext();
            // Sets the adapter's sp field, which SwitchServer later uses to save the proxy URL; it
            // must be assigned before the thread starts.
            sp = context.getSharedPreferences(PREF_NAME, 0);

            String serverMAC = (String) serverData.get(mPosition).get("serverMAC");
            String serverName = (String) serverData.get(mPosition).get("servername");

            // Both keys are committed synchronously before the thread starts, so SwitchServer
            // reads the newly chosen serverMAC.
            sp.edit().putString("serverMAC", serverMAC).commit();
            sp.edit().putString("serverName", serverName).commit();
            (new SwitchServer(v.getContext())).start();
            // Shown at once, before the background switch has finished or even made its request.
            Toast.makeText(v.getContext(), "選擇" + serverName + "完成", Toast.LENGTH_SHORT).show();
        }

    }
}
