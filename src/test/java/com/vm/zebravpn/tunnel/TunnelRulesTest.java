/*
 * Tests tunnel pieces without a real TUN: parsing a stored Shadowsocks URL, choosing between proxy
 * and direct route from global mode and the IP mask, and TcpProxy's NAT rewriting of outgoing and
 * returning TCP packets. tcpPacket builds a minimal SYN, and LocalVpnServiceTest also writes it
 * into its fake TUN. ProxyConfig.Instance is shared between tests, so tearDown puts globalMode
 * back to true.
 */
package com.vm.zebravpn.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vm.zebravpn.core.ProxyConfig;
import com.vm.zebravpn.tunnel.socketconnect.ShadowsocksConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest
{
    @After
    public void tearDown()
    {
        ProxyConfig.Instance.globalMode = true;
    }

    /** An IPv4 + TCP (20-byte header, SYN) packet with valid checksums. */
    public static byte[] tcpPacket(String src, int srcPort, String dst, int dstPort) throws Exception
    {
        // 40 bytes: a 20-byte IPv4 header followed by a 20-byte TCP header, with no payload.
        byte[] p = new byte[40];
        // Version 4 in the high nibble and a header length of 5 words, which is 20 bytes, in the
        // low one.
        p[0] = 0x45;
        Packets.putShort(p, 2, p.length);
        p[8] = 64;
        // TTL 64, then protocol 6, which is TCP.
        p[9] = 6;
        System.arraycopy(InetAddress.getByName(src).getAddress(), 0, p, 12, 4);
        System.arraycopy(InetAddress.getByName(dst).getAddress(), 0, p, 16, 4);
        Packets.putShort(p, 20, srcPort);
        Packets.putShort(p, 22, dstPort);
        // A data offset of 5 words in the high nibble means a 20-byte TCP header with no options.
        p[32] = 0x50;
        // Only the SYN flag, 0x02, is set.
        p[33] = 0x02;
        Packets.computeChecksums(p, 0);
        return p;
    }

    // RFC 1071 sum over the data; 0 when the checksum inside it is right
    private static int sum(long s, byte[] b, int off, int len)
    {
        // Adds big-endian 16-bit words, so len must be even; both headers here are 20 bytes.
        for (int i = off; i < off + len; i += 2)
            s += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
        // Folds the carries back into the low 16 bits until none remain.
        while ((s >> 16) != 0)
            s = (s & 0xFFFF) + (s >> 16);
        // A region whose checksum is correct sums to 0xFFFF, so its complement is 0.
        return (int) (~s & 0xFFFF);
    }

    private static void assertPacket(byte[] p, String src, int srcPort, String dst, int dstPort) throws Exception
    {
        assertEquals(InetAddress.getByName(src), Packets.toAddress(Packets.getInt(p, 12)));
        assertEquals(InetAddress.getByName(dst), Packets.toAddress(Packets.getInt(p, 16)));
        assertEquals(srcPort, Packets.getShort(p, 20));
        assertEquals(dstPort, Packets.getShort(p, 22));
        assertEquals(0, sum(0, p, 0, 20));
        // The TCP pseudo-header is both addresses as four 16-bit halves, protocol 6 and the TCP
        // length, which is 20 for a 40-byte packet.
        long pseudo = Packets.getShort(p, 12) + Packets.getShort(p, 14) + Packets.getShort(p, 16)
                + Packets.getShort(p, 18) + 6 + (p.length - 20);
        assertEquals(0, sum(pseudo, p, 20, p.length - 20));
    }

    @Test
    public void parsesTheStoredUrl() throws Exception
    {
        ShadowsocksConfig config = ShadowsocksConfig.parse("ss://aes-256-cfb:Ab12cd34@203.0.113.10:8443");
        assertEquals("Ab12cd34", config.Password);
        assertEquals("203.0.113.10", config.ServerAddress.getAddress().getHostAddress());
        assertEquals(8443, config.ServerAddress.getPort());
        try {
            // A URL with any other method, here rc4-md5, must make parse throw.
            ShadowsocksConfig.parse("ss://rc4-md5:Ab12cd34@203.0.113.10:8443");
            fail("only aes-256-cfb is spoken");
        } catch (Exception expected) {
        }
    }

    @Test
    public void globalModeAndIpmaskChooseTheRoute() throws Exception
    {
        ProxyConfig config = ProxyConfig.Instance;
        config.loadIpMask(RuntimeEnvironment.getApplication());
        config.globalMode = false;
        assertFalse(config.needProxy(InetAddress.getByName("192.168.1.20")));
        assertFalse(config.needProxy(InetAddress.getByName("172.31.255.1")));
        assertTrue(config.needProxy(InetAddress.getByName("172.32.0.1")));
        assertTrue(config.needProxy(InetAddress.getByName("203.0.113.10")));
        config.globalMode = true;
        // Global mode overrides the mask, so even a private address uses the proxy.
        assertTrue(config.needProxy(InetAddress.getByName("192.168.1.20")));
    }

    @Test
    public void rewritesAppPacketsToTheProxyAndRepliesBack() throws Exception
    {
        TcpProxy proxy = new TcpProxy(null, Packets.toInt(InetAddress.getByName("10.8.0.2")));
        try {
            int port = proxy.getPort();
            byte[] out = tcpPacket("10.8.0.2", 40000, "203.0.113.10", 80);
            // Rewritten in place: the packet now runs from the remote address, keeping the app's
            // port 40000, to the phone at the proxy's port.
            assertTrue(proxy.onPacket(out, 0));
            assertPacket(out, "203.0.113.10", 40000, "10.8.0.2", port);

            byte[] reply = tcpPacket("10.8.0.2", port, "203.0.113.10", 40000);
            assertTrue(proxy.onPacket(reply, 0));
            assertPacket(reply, "203.0.113.10", 80, "10.8.0.2", 40000);

            // a reply to a port without a session is dropped
            assertFalse(proxy.onPacket(tcpPacket("10.8.0.2", port, "203.0.113.10", 40001), 0));
        } finally {
            // Releases the proxy's listening port even when an assertion fails.
            proxy.stop();
        }
    }
}
