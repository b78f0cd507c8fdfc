// Stand-in for the box (the black/white router the phone reaches over SSH at its WiFi
// gateway), not the real thing: an Apache MINA SSHD server on 127.0.0.1:22 that lets in
// root with the key of res/raw/zebravpnkey and answers the few commands BindActivity sends
// from a profile: the box type (1 tinc, 2 minivpn, 3 mobile_server, 4 none of them), its
// LAN MAC and its eth0.1 MAC.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class Box {
    private static final String[] TYPE_FILES = { "/etc/config/tinc", "/etc/config/minivpn",
            "/usr/lib/lua/luci/view/cbi/mobile_server.htm" };
    private static SshServer sshd;
    private static volatile Integer type; // null: the box refuses every key
    private static volatile String lanMac, ethMac;

    /**
     * Starts the box once; it keeps running for the test JVM. Each Robolectric sandbox loads its
     * own copy of this class, so a copy that finds another one's box on the port takes it over.
     */
    public static synchronized void start() throws Exception {
        Object running = System.getProperties().get("stubs.Box");
        if (running != null && running == sshd) {
            return;
        }
        if (running != null) {
            ((java.io.Closeable) running).close();
        }
        String pem = new String(Files.readAllBytes(Paths.get("src/main/res/raw/zebravpnkey")), "US-ASCII");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(der));
        final byte[] pub = kf.generatePublic(new RSAPublicKeySpec(priv.getModulus(), priv.getPublicExponent())).getEncoded();

        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(hostKey);
        sshd.setPublickeyAuthenticator((user, key, session) ->
                type != null && "root".equals(user) && Arrays.equals(pub, key.getEncoded()));
        sshd.setCommandFactory((channel, cmd) -> new Answer(cmd));
        sshd.start();
        System.getProperties().put("stubs.Box", sshd);
    }

    /** The box now answering: type 1-4, LAN MAC (null: not set up) and eth0.1 MAC, colon form. */
    public static void use(int boxType, String lan, String eth) {
        lanMac = lan;
        ethMac = eth;
        type = boxType;
    }

    /** From now on the box refuses the phone's key, as any box but the phone's own would. */
    public static void refuse() {
        type = null;
    }

    private static class Answer implements Command {
        private final String cmd;
        private OutputStream out, err;
        private ExitCallback exit;

        Answer(String cmd) {
            this.cmd = cmd;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            String o = "", e = "";
            int t = type, status = 1;
            if (cmd.startsWith("ls ")) {
                String path = cmd.substring(3);
                if (t <= 3 && TYPE_FILES[t - 1].equals(path)) {
                    o = path + "\n";
                } else {
                    e = "ls: " + path + ": No such file or directory\n";
                }
            } else if (cmd.equals("uci get minivpnclient.settings.serverlanmac")) {
                if (t == 1 && lanMac != null) {
                    o = lanMac + "\n";
                } else {
                    e = "uci: Entry not found\n";
                }
            } else if (cmd.equals("ifconfig br-lan")) {
                o = lanMac == null ? "" : "br-lan    Link encap:Ethernet  HWaddr " + lanMac + "  \n"
                        + "          inet addr:192.168.1.1  Bcast:192.168.1.255  Mask:255.255.255.0\n"
                        + "          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1\n"
                        + "          RX packets:51234 errors:0 dropped:0 overruns:0 frame:0\n"
                        + "          TX packets:48211 errors:0 dropped:0 overruns:0 carrier:0\n"
                        + "          collisions:0 txqueuelen:0\n"
                        + "          RX bytes:6021342 (5.7 MiB)  TX bytes:31200456 (29.7 MiB)\n\n";
                if (lanMac == null) {
                    e = "ifconfig: br-lan: error fetching interface information: Device not found\n";
                }
            } else if (cmd.startsWith("ifconfig eth0.1 | grep 'HWaddr' | awk '{print $5}' | tr -d '")) {
                o = ethMac;
            } else {
                e = "sh: " + cmd.split(" ")[0] + ": not found\n";
                status = 127;
            }
            out.write(o.getBytes("UTF-8"));
            out.flush();
            err.write(e.getBytes("UTF-8"));
            err.flush();
            exit.onExit(e.isEmpty() ? 0 : status);
        }

        public void destroy(ChannelSession channel) {
        }

        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }
    }
}
