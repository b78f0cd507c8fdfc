/*
 * One instance serves one connection. The encrypt and decrypt sides each keep a register, a
 * keystream block and a position, so the two directions can run on different threads through the
 * synchronized methods. The register holds the last 16 ciphertext bytes: AES of the register gives
 * the next 16 keystream bytes, and each ciphertext byte is written back into the register at the
 * same position.
 */
package com.vm.zebravpn.tunnel.socketconnect;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes-256-cfb as Shadowsocks streams it: the key is EVP_BytesToKey(MD5) of the
 * password, each direction starts with its own random 16-byte IV. CFB128 is
 * done byte by byte over AES/ECB, because SunJCE's AES/CFB holds back partial
 * blocks.
 */
public class AesCfbCrypt implements ICrypt
{
    private static final int IV_LENGTH = 16;
    private static final int KEY_LENGTH = 32;

    /**
     * Used only in encrypt mode: CFB needs the forward AES for both directions.
     */
    private final Cipher m_Aes;
    private final byte[] m_EncReg = new byte[IV_LENGTH];
    private final byte[] m_EncStream = new byte[IV_LENGTH];
    /**
     * After the IV is written, the position IV_LENGTH means the next byte needs a new keystream
     * block.
     */
    private int m_EncPos = -1; // -1: IV not sent yet
    private final byte[] m_DecReg = new byte[IV_LENGTH];
    private final byte[] m_DecStream = new byte[IV_LENGTH];
    /**
     * Counts up from -16 to 0 while IV bytes arrive: after 10 bytes it is -6.
     */
    private int m_DecPos = -IV_LENGTH; // < 0: still taking in the IV

    public AesCfbCrypt(String password)
    {
        try {
            m_Aes = Cipher.getInstance("AES/ECB/NoPadding");
            m_Aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytesToKey(password), "AES"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // OpenSSL EVP_BytesToKey with MD5, no salt, one round
    static byte[] bytesToKey(String password) throws Exception
    {
        byte[] pass = password.getBytes("UTF-8");
        byte[] key = new byte[KEY_LENGTH];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] last = new byte[0];
        // MD5 gives 16 bytes, so two rounds fill the key: D1 = MD5(pass), D2 = MD5(D1 + pass), key
        // = D1 + D2.
        for (int i = 0; i < KEY_LENGTH; i += last.length) {
            md5.update(last);
            last = md5.digest(pass);
            System.arraycopy(last, 0, key, i, Math.min(last.length, KEY_LENGTH - i));
        }
        return key;
    }

    private void nextBlock(byte[] reg, byte[] stream)
    {
        try {
            // ECB with no padding encrypts exactly this one block, and doFinal leaves the cipher
            // ready for the next call.
            m_Aes.doFinal(reg, 0, IV_LENGTH, stream, 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void encrypt(byte[] data, int length, ByteArrayOutputStream out)
    {
        if (m_EncPos < 0) {
            // The IV is chosen on the first call only and written ahead of the first ciphertext.
            new SecureRandom().nextBytes(m_EncReg);
            out.write(m_EncReg, 0, IV_LENGTH);
            m_EncPos = IV_LENGTH;
        }
        for (int i = 0; i < length; i++) {
            if (m_EncPos == IV_LENGTH) {
                nextBlock(m_EncReg, m_EncStream);
                m_EncPos = 0;
            }
            byte c = (byte) (data[i] ^ m_EncStream[m_EncPos]);
            // The register takes the ciphertext byte, which feeds the next keystream block.
            m_EncReg[m_EncPos++] = c;
            out.write(c);
        }
    }

    public synchronized void decrypt(byte[] data, int length, ByteArrayOutputStream out)
    {
        for (int i = 0; i < length; i++) {
            if (m_DecPos < 0) {
                // IV bytes fill the register from index 0 (16 + -16 = 0). Once it is full, the
                // position jumps to IV_LENGTH so the first data byte computes a block, even when
                // it comes in the same buffer.
                m_DecReg[IV_LENGTH + m_DecPos++] = data[i];
                if (m_DecPos == 0)
                    m_DecPos = IV_LENGTH;
                continue;
            }
            if (m_DecPos == IV_LENGTH) {
                nextBlock(m_DecReg, m_DecStream);
                m_DecPos = 0;
            }
            byte c = data[i];
            // Here the input is the ciphertext, so it goes into the register, mirroring encrypt.
            m_DecReg[m_DecPos] = c;
            out.write((byte) (c ^ m_DecStream[m_DecPos++]));
        }
    }

    public void encrypt(byte[] data, ByteArrayOutputStream out)
    {
        encrypt(data, data.length, out);
    }

    public byte[] encrypt(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encrypt(data, data.length, out);
        return out.toByteArray();
    }

    public void decrypt(byte[] data, ByteArrayOutputStream out)
    {
        decrypt(data, data.length, out);
    }

    public byte[] decrypt(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decrypt(data, data.length, out);
        return out.toByteArray();
    }

    public int getIVLength()
    {
        return IV_LENGTH;
    }

    public int getKeyLength()
    {
        return KEY_LENGTH;
    }
}
