/*
 * Multi-byte fields are big-endian, as on the wire, and an IPv4 address is an int with its first
 * octet in the high byte. Offsets are absolute array indexes, with no checks beyond Java's own
 * bounds checks. computeChecksums builds on checksum, the one's-complement sum, which also accepts
 * a pre-added pseudo-header sum.
 */
package com.vm.zebravpn.tunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Field access and checksums of IPv4 / TCP / UDP packets held in a byte array. */
public class Packets
{
    public static int getShort(byte[] b, int off)
    {
        // Masking stops sign extension: bytes 0x05, 0xDC give 1500, never a negative value.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static void putShort(byte[] b, int off, int value)
    {
        // Only the low 16 bits of value are stored.
        b[off] = (byte) (value >> 8);
        b[off + 1] = (byte) value;
    }

    public static int getInt(byte[] b, int off)
    {
        // getShort returns 0..65535, so the shift and OR rebuild all 32 bits, sign included.
        return (getShort(b, off) << 16) | getShort(b, off + 2);
    }

    public static void putInt(byte[] b, int off, int value)
    {
        putShort(b, off, value >>> 16);
        putShort(b, off + 2, value);
    }

    public static int toInt(InetAddress address)
    {
        // Reads the first four bytes, so the address must be IPv4.
        return getInt(address.getAddress(), 0);
    }

    public static InetAddress toAddress(int ip) throws UnknownHostException
    {
        byte[] b = new byte[4];
        putInt(b, 0, ip);
        return InetAddress.getByAddress(b);
    }

    static int checksum(long sum, byte[] b, int off, int len)
    {
        // Adds 16-bit words; an odd last byte counts as the high half of a word padded with zero.
        for (; len > 1; off += 2, len -= 2)
            sum += getShort(b, off);
        if (len == 1)
            sum += (b[off] & 0xFF) << 8;
        // Folds carries back in: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF before the complement.
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    /** Recomputes the IPv4 header checksum and the TCP or UDP checksum. */
    public static void computeChecksums(byte[] p, int off)
    {
        int ihl = (p[off] & 0x0F) * 4;
        int protocol = p[off + 9] & 0xFF;
        int l4Length = getShort(p, off + 2) - ihl;
        // Zeroed first so the old checksum does not count in the new sum.
        putShort(p, off + 10, 0);
        putShort(p, off + 10, checksum(0, p, off, ihl));
        // The checksum sits 16 bytes into a TCP header and 6 bytes into a UDP header.
        int sumOff = off + ihl + (protocol == 6 ? 16 : 6);
        putShort(p, sumOff, 0);
        // Pseudo-header: the source and destination addresses as four 16-bit words, plus the
        // protocol and the TCP or UDP length.
        long pseudo = getShort(p, off + 12) + getShort(p, off + 14)
                + getShort(p, off + 16) + getShort(p, off + 18) + protocol + l4Length;
        int sum = checksum(pseudo, p, off + ihl, l4Length);
        // A UDP checksum of 0 means "none", so a computed 0 is sent as 0xFFFF.
        if (protocol == 17 && sum == 0)
            sum = 0xFFFF;
        putShort(p, sumOff, sum);
    }
}
