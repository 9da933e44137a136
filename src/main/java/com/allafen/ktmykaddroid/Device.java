/*
 * Wraps an internal Device built from a driver and transmission type, forwarding every transmit,
 * wakeup and close call to it unchanged. It also holds a static string decoder. On first use,
 * initTables builds AES lookup tables and a 44-word key schedule, and findCallerFrame records a
 * stack depth. decryptString hashes the class and method name found at that depth into a 128-bit
 * value. It re-encrypts that value for every 8 characters and XORs each character with 16 bits of
 * it, so a different caller generally yields different output.
 */
package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.internal.RawStreamHandler;

import java.util.HashMap;
import java.util.List;

public class Device
{
    /**
     * Every public method forwards to this; once closeDevice sets it to null, any further call
     * throws NullPointerException.
     */
    com.allafen.ktmykaddroid.internal.Device deviceObj;
    
    public Device(IDriver driver, ITransmissionType xferType) throws Exception
    {
        deviceObj = new com.allafen.ktmykaddroid.internal.Device(driver, xferType);
    }
    
    public byte[] transmit(byte cla, int FP_STATE) throws Exception
    {
        return deviceObj.transmit(cla, FP_STATE);
    }
    
    public byte[] transmit(byte[] bytes) throws Exception
    {
        return deviceObj.transmit(bytes);
    }
    
    public byte[] wakeup() throws Exception
    {
        return deviceObj.wakeup();
    }
    
    public byte[] transmit(byte functionId, java.util.List<byte[]> functionParams, int FP_STATE) throws Exception
    {
        // Passes null for the options argument of the internal four-argument transmit.
        return deviceObj.transmit(functionId, functionParams, null, FP_STATE);
    }
    
    public byte[] transmit(byte functionId, HashMap<String, Object> scOptions, int FP_STATE) throws Exception
    {
        return deviceObj.transmit(functionId, scOptions, FP_STATE);
    }
    
    public byte[] transmit(byte functionId, java.util.List<byte[]> functionParams, HashMap<String, Object> scOptions, int FP_STATE) throws Exception
    {
        return deviceObj.transmit(functionId, functionParams, scOptions, FP_STATE);
    }
    
    public void transmit(byte functionId, java.util.List<byte[]> functionParams, HashMap<String, Object> scOptions, int FP_STATE, RawStreamHandler streamHandler) throws Exception
    {
        deviceObj.transmit(functionId, functionParams, scOptions, FP_STATE, streamHandler);
    }
    
    /**
     * Calling this twice throws NullPointerException, because the first call leaves deviceObj
     * null.
     */
    public void closeDevice()
    {
        deviceObj.closeDevice();
        deviceObj = null;
    }
    
    @Override
    public void finalize()
    {
        try
        {
            if (deviceObj != null)
            {
                deviceObj.closeDevice();
                deviceObj = null;
            }
        }
        catch (Exception ex)
        {
            
        }
    }
    
    
    
    
    // Key generation and decryption of strings.
    private static int rotateRight(int n, int r) { return (n << -r) | (n >>> r); }

    // Stores the index of the first stack frame whose class and method name match the expected hash.
    private static void findCallerFrame()
    {
        // Walks the current stack once; only an exception thrown during the walk leads to the
        // fallback index 3 after the loop.
        boolean searchFailed = false;

        while (!searchFailed)
        {
            try
            {
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                // Frame 0 is skipped; for each later frame, its class name and method name are
                // joined and hashed.
                for (int t = 1, stelen = stes.length; t < stelen; t++)
                {
                    StringBuilder sbTmp = new StringBuilder();
                    boolean failed = false;
                    try
                    {
                        while (true)
                        {
                            if (failed)
                            {
                                // If reading a name throws, index 4 is stored, but the finally
                                // block still tests the hash of whatever was appended.
                                decryptTables[7] = 4;
                                break;
                            }
                            try
                            {
                                sbTmp.append(stes[t].getClassName());
                                sbTmp.append(stes[t].getMethodName());
                                break;
                            }
                            catch (Exception ex)
                            {
                                failed = true;
                            }
                        }
                    }
                    finally
                    {
                        if (sbTmp.toString().hashCode() == 387182190)
                        {
                            // The first matching frame wins and ends the search.
                            decryptTables[7] = t;
                            return;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                searchFailed = true;
                continue;
            }
            return;
        }

        decryptTables[7] = 3;
    }

    /**
     * Index 0 is the S-box, 1 to 4 are Te0 to Te3, 5 is the key schedule, 6 holds four words XORed
     * with the frame hash, and 7 is the stack depth.
     */
    private static Object[] decryptTables;
    public static final String decryptString(String ct)
    {
        if (decryptTables == null)
            initTables();

        boolean secCheckPassed = true;
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        // The depth is looked up in this method's own stack, so the key comes from whichever class
        // and method sit there on this call.
        String stackFrameInfo = stes[(int)decryptTables[7]].getClassName() + stes[(int)decryptTables[7]].getMethodName();
        
        int keyBase = stackFrameInfo.hashCode();

        int[] keyBaseBlocks = (int[]) decryptTables[6];
        // The same 32-bit hash is XORed into all four base words, giving the first 128-bit block.
        int k1 = keyBaseBlocks[0] ^ keyBase;
        int k2 = keyBaseBlocks[1] ^ keyBase;
        int k3 = keyBase^ keyBaseBlocks[2];
        int k4 = keyBase ^ keyBaseBlocks[3];
        
        int[] dkey = (int[]) decryptTables[5];
        int[] Te0 = (int[]) decryptTables[1];
        int[] Te1 = (int[]) decryptTables[2];
        int[] Te2 = (int[]) decryptTables[3];
        int[] Te3 = (int[]) decryptTables[4];
        byte[] sbox = (byte[]) decryptTables[0];
        
        char[] p = ct.toCharArray();

        for (int pos = 0, len = p.length; pos < len && secCheckPassed;)
        {
            try
            {
                // At positions 0, 8, 16 and so on, k1..k4 are encrypted in place, so each block
                // encrypts the previous one.
                if ((pos++ % 8) == 0)
                {
                    int s1 = k1 ^ dkey[0];
                    int s2 = k2 ^ dkey[1];
                    int s3 = k3 ^ dkey[2];
                    int s4 = k4 ^ dkey[3];
                    
                    int F = 0x0ff;
                    // rnd takes 4, 12, 20 and 28, doing two T-table rounds each, then 36 for a
                    // ninth round and the final round, which uses dkey words 36 to 43.
                    for (int rnd = 4;; rnd += 8)
                    {
                        if (rnd < 36)
                        {
                            int t1 = Te0[s1 & F] ^ Te1[(s2 >> 8) & F] ^ Te2[(s3 >> 16) & F] ^ Te3[s4 >>> 24] ^ dkey[rnd];
                            int t2 = Te0[s2 & F] ^ Te1[(s3 >> 8) & F] ^ Te2[(s4 >> 16) & F] ^ Te3[s1 >>> 24] ^ dkey[rnd + 1];
                            int t3 = Te0[s3 & F] ^ Te1[(s4 >> 8) & F] ^ Te2[(s1 >> 16) & F] ^ Te3[s2 >>> 24] ^ dkey[rnd + 2];
                            int t4 = Te0[s4 & F] ^ Te1[(s1 >> 8) & F] ^ Te2[(s2 >> 16) & F] ^ Te3[s3 >>> 24] ^ dkey[rnd + 3];
                            
                            s1 = Te0[t1 & F] ^ Te1[(t2 >> 8) & F] ^ Te2[(t3 >> 16) & F] ^ Te3[t4 >>> 24] ^ dkey[rnd + 4];
                            s2 = Te0[t2 & F] ^ Te1[(t3 >> 8) & F] ^ Te2[(t4 >> 16) & F] ^ Te3[t1 >>> 24] ^ dkey[rnd + 5];
                            s3 = Te0[t3 & F] ^ Te1[(t4 >> 8) & F] ^ Te2[(t1 >> 16) & F] ^ Te3[t2 >>> 24] ^ dkey[rnd + 6];
                            s4 = Te0[t4 & F] ^ Te1[(t1 >> 8) & F] ^ Te2[(t2 >> 16) & F] ^ Te3[t3 >>> 24] ^ dkey[rnd + 7];
                        }
                        else
                        {
                            int t1 = Te0[s1 & F] ^ Te1[(s2 >> 8) & F] ^ Te2[(s3 >> 16) & F] ^ Te3[s4 >>> 24] ^ dkey[rnd];
                            int t2 = Te0[s2 & F] ^ Te1[(s3 >> 8) & F] ^ Te2[(s4 >> 16) & F] ^ Te3[s1 >>> 24] ^ dkey[rnd + 1];
                            int t3 = Te0[s3 & F] ^ Te1[(s4 >> 8) & F] ^ Te2[(s1 >> 16) & F] ^ Te3[s2 >>> 24] ^ dkey[rnd + 2];
                            int t4 = Te0[s4 & F] ^ Te1[(s1 >> 8) & F] ^ Te2[(s2 >> 16) & F] ^ Te3[s3 >>> 24] ^ dkey[rnd + 3];
                            
                            // The final round uses plain S-box lookups with no column mixing, and
                            // its output becomes the next keystream block.
                            k1 = (sbox[t1 & F] & 0xff) ^ (sbox[(t2 >> 8) & F] & 0xff) << 8 ^ (sbox[(t3 >> 16) & F] & 0xff) << 16 ^ sbox[t4 >>> 24] << 24 ^ dkey[rnd + 4];
                            k2 = (sbox[t2 & F] & 0xff) ^ (sbox[(t3 >> 8) & F] & 0xff) << 8 ^ (sbox[(t4 >> 16) & F] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ dkey[rnd + 5];
                            k3 = (sbox[t3 & F] & 0xff) ^ (sbox[(t4 >> 8) & F] & 0xff) << 8 ^ (sbox[(t1 >> 16) & F] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ dkey[rnd + 6];
                            k4 = (sbox[t4 & F] & 0xff) ^ (sbox[(t1 >> 8) & F] & 0xff) << 8 ^ (sbox[(t2 >> 16) & F] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ dkey[rnd + 7];
                            break;
                        }
                    }
                }
                
                // Even offsets take the high 16 bits of a word and odd offsets the low 16 bits;
                // for example, position 11 has offset 3, so it is XORed with the low half of k2
                // from the second block.
                switch ((pos - 1) % 8)
                {
                    case 0: p[pos - 1] = (char)((k1 >> 16) ^ p[pos - 1]); break;
                    case 1: p[pos - 1] ^= k1; break;
                    case 2: p[pos - 1] = (char)((k2 >> 16) ^ p[pos - 1]); break;
                    case 3: p[pos - 1] ^= k2; break;
                    case 4: p[pos - 1] = (char)((k3 >> 16) ^ p[pos - 1]); break;
                    case 5: p[pos - 1] = (char)(k3 ^ p[pos - 1]); break;
                    case 6: p[pos - 1] = (char)((k4 >> 16) ^ p[pos - 1]); break;
                    case 7: p[pos - 1] = (char)(k4 ^ p[pos - 1]); break;
                }
            }
            catch (Exception ex)
            {
                // An exception stops the loop, and the characters not yet reached are returned as
                // they came in.
                secCheckPassed = false;
            }
        }

        // An empty input skips the loop and yields an empty string.
        return new String(p);
    }

    private static final void initTables()
    {
        int[] pow = new int[256];
        byte[] sBox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];

        int[] rcon = new int[30];

        int x = 1;
        // pow[i] is 3 to the power i in GF(2^8) reduced by 0x11b, since x ^ 2x = 3x; it runs 1, 3,
        // 5, 15, and so on.
        for (int i = 0; i < 256; i++)
        {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        
        // Zero has no multiplicative inverse, so its entry is set directly.
        sBox[0] = 0x63;

        try
        {
            for (int i = 0; i < 255; i++)
            {
                // pow[255 - i] is the inverse of pow[i], because 3^255 = 1. Doubling y into 16
                // bits lets the right shifts act as 8-bit rotations in the affine step.
                int y = pow[255 - i];
                y |= y << 8;
                sBox[pow[i]] = (byte)(y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63);
            }
            
            int K = ~0;
            for (int i = 0, len = Te0.length; i < len; i++)
            {
                int s = sBox[i] & 0xff;
                // Doubles s in GF(2^8), reducing by 0x11b when bit 7 was set.
                int s2 = (s << 1) ^ ((s >>> 7) * 0x11b);

                // From low byte to high, the bytes are 2s, s, s and 3s, where s ^ s2 equals 3s.
                int Te0Val = s2 ^ ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8);
                Te0Val &= K;

                Te0[i] = Te0Val;
                // Te1 to Te3 are Te0 rotated left by 8, 16 and 24 bits, so a round needs only
                // table lookups and XORs.
                Te1[i] = (Te0Val << 8) | (Te0Val >>> (32 - 8));
                Te2[i] = (Te0Val << 16) | (Te0Val >>> (32 - 16));
                Te3[i] = (Te0Val << 24) | (Te0Val >>> (32 - 24));
            }
            
            int c = 1;
            for (int i = 0; i < rcon.length; i++)
            {
                rcon[i] = c;
                // Successive doublings give 1, 2, 4, up to 0x80, then 0x1b.
                c = (c >>> 7) * 0x11b ^ (c << 1);
            }
        }
        catch (Exception ex)
        {
            // the tables built so far are used as they are
        }
        
        byte[] keyBase = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        int[] result = new int[44]; // Key Schedule generation.

        boolean genFinished = false;

        // err2 becomes 3 on the first pass, so the inner loop runs. It packs four words for i = 0,
        // 4, 8 and 12, then takes the expansion branch, which ends both loops.
        for (int err2 = 0; !genFinished;)
        {
            err2 += 3;
            for (int i = 0, ikl = 0, klen = keyBase.length, reslen = result.length; err2 < 6;)
            {
                if (err2 > 3)
                    break;

                if (i < klen)
                {
                    try
                    {
                        // For ikl from 0 to 3, this index equals ikl itself.
                        int idx = ((ikl >> 2) * 4) + (ikl & 3);
                        // Packs four key bytes little-endian, with the first byte lowest.
                        result[idx] = (keyBase[i] & 0xff) | ((keyBase[i + 1] & 0xff) << 8) | ((keyBase[i + 2] & 0xff) << 16) | (keyBase[i + 3] << 24);
                        i += 4;
                        ikl++;
                    }
                    catch (Exception ex) { i = klen; }
                }
                else
                {
                    try
                    {
                        for (int iter = 4; iter < reslen; iter++)
                        {
                            int temp = result[((iter - 1) >> 2) * 4 + ((iter - 1) & 3)];
                            if (iter % 4 == 0)
                            {
                                // rotateRight relies on Java masking shift counts to 5 bits, so n
                                // << -8 is n << 24; at iter 4, result[3] is rotated, substituted
                                // and XORed with rcon[0], which is 1.
                                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rcon[(iter / 4) - 1];
                            }

                            // Each new word is the XOR of the word four places back and the
                            // possibly transformed previous word, filling indexes 4 to 43.
                            result[(iter >> 2) * 4 + (iter & 3)] = temp ^ result[((iter - 4) >> 2) * 4 + ((iter - 4) & 3)];
                        }
                    }
                    catch (Exception ex) { }

                    genFinished = true;
                    break;
                }
            }
        }
        
        decryptTables = new Object[]
        {
            sBox, Te0, Te1, Te2, Te3, result, new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 }, null
        };

        // Must run after decryptTables is assigned, because findCallerFrame writes index 7 into
        // it.
        findCallerFrame();
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping each byte in its
     * position.
     */
    private static final int substituteWord(byte[] sbox, int word)
    {
        int ret = sbox[14] << 16;
        for (boolean finished = false; !finished;)
        {
            finished = true;
            try
            {
                return (sbox[word & 0xff] & 0xff) | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16) | (sbox[(word >> 24) & 0xff] << 24);
            }
            catch (Exception ex)
            {
            }
        }

        for (boolean finished = false; !finished;)
        {
            finished = true;
            try
            {
                return sbox[word & 0x7f] >> 8;
            }
            catch (Exception ex)
            {
            }
        }

        return ret;
    }
}
