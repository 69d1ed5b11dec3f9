package com.fenvimex.gfan;

import java.util.Arrays;

/**
 * TEA (32 cycles, big-endian words, ECB) over the receipt request sent for GFan verification.
 * The data is padded PKCS#5 style to whole 8-byte blocks; the key is the first 16 bytes of the
 * given key, zero-filled when shorter.
 */
public class Crypter
{
	private static final int DELTA = 0x9E3779B9;

	public byte[] encrypt(byte[] data, byte[] key)
	{
		byte[] abyKey = Arrays.copyOf(key, 16);
		int[] anKey = new int[4];
		for (int i = 0; i < 4; i++)
		{
			anKey[i] = readInt(abyKey, i * 4);
		}
		int nPad = 8 - (data.length % 8);
		byte[] abyOut = Arrays.copyOf(data, data.length + nPad);
		Arrays.fill(abyOut, data.length, abyOut.length, (byte) nPad);
		for (int nOffset = 0; nOffset < abyOut.length; nOffset += 8)
		{
			int v0 = readInt(abyOut, nOffset);
			int v1 = readInt(abyOut, nOffset + 4);
			int nSum = 0;
			for (int i = 0; i < 32; i++)
			{
				nSum += DELTA;
				v0 += ((v1 << 4) + anKey[0]) ^ (v1 + nSum) ^ ((v1 >>> 5) + anKey[1]);
				v1 += ((v0 << 4) + anKey[2]) ^ (v0 + nSum) ^ ((v0 >>> 5) + anKey[3]);
			}
			writeInt(abyOut, nOffset, v0);
			writeInt(abyOut, nOffset + 4, v1);
		}
		return abyOut;
	}

	private static int readInt(byte[] aby, int nOffset)
	{
		return ((aby[nOffset] & 0xff) << 24) | ((aby[nOffset + 1] & 0xff) << 16) | ((aby[nOffset + 2] & 0xff) << 8) | (aby[nOffset + 3] & 0xff);
	}

	private static void writeInt(byte[] aby, int nOffset, int nValue)
	{
		aby[nOffset] = (byte) (nValue >>> 24);
		aby[nOffset + 1] = (byte) (nValue >>> 16);
		aby[nOffset + 2] = (byte) (nValue >>> 8);
		aby[nOffset + 3] = (byte) nValue;
	}
}
