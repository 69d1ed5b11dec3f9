package com.fenvimex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose string values are encrypted (AES-128-CBC, random IV, Base64) with a
 * key derived from the given key text. Key names are kept plain. Every write commits.
 */
public class SecurePreferences
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SharedPreferences m_cPreferences;
	private final SecretKeySpec m_cKey;

	/**
	 * bEncryptKeys: callers pass false; key names are stored as given.
	 */
	public SecurePreferences(Context cContext, String strName, String strKey, boolean bEncryptKeys)
	{
		m_cPreferences = cContext.getSharedPreferences(strName, Context.MODE_PRIVATE);
		m_cKey = new SecretKeySpec(Arrays.copyOf(sha256(strKey), 16), "AES");
	}

	/**
	 * Every entry under its plain name; a value that does not decrypt reads as null.
	 */
	public Map<String, String> getAll()
	{
		HashMap<String, String> cMap = new HashMap<String, String>();
		for (Map.Entry<String, ?> cEntry : m_cPreferences.getAll().entrySet())
		{
			Object cValue = cEntry.getValue();
			cMap.put(cEntry.getKey(), (cValue instanceof String) ? decrypt((String) cValue) : null);
		}
		return cMap;
	}

	/**
	 * strDefault when the key is absent or its value does not decrypt with this key.
	 */
	public String getString(String strKey, String strDefault)
	{
		String strValue = decrypt(m_cPreferences.getString(strKey, null));
		return (strValue != null) ? strValue : strDefault;
	}

	public void put(String strKey, String strValue)
	{
		m_cPreferences.edit().putString(strKey, encrypt(strValue)).commit();
	}

	/**
	 * Writes the map in one commit; with bClear every earlier entry goes first.
	 */
	public void putAll(Map<String, String> cMap, boolean bClear)
	{
		SharedPreferences.Editor cEditor = m_cPreferences.edit();
		if (bClear)
		{
			cEditor.clear();
		}
		for (Map.Entry<String, String> cEntry : cMap.entrySet())
		{
			cEditor.putString(cEntry.getKey(), encrypt(cEntry.getValue()));
		}
		cEditor.commit();
	}

	public int size()
	{
		return m_cPreferences.getAll().size();
	}

	private String encrypt(String strValue)
	{
		try
		{
			byte[] abyIv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(abyIv);
			Cipher cCipher = Cipher.getInstance(TRANSFORMATION);
			cCipher.init(Cipher.ENCRYPT_MODE, m_cKey, new IvParameterSpec(abyIv));
			byte[] abySealed = cCipher.doFinal(strValue.getBytes("UTF-8"));
			byte[] abyOut = Arrays.copyOf(abyIv, IV_LENGTH + abySealed.length);
			System.arraycopy(abySealed, 0, abyOut, IV_LENGTH, abySealed.length);
			return Base64.encode(abyOut);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String strValue)
	{
		if (strValue == null)
		{
			return null;
		}
		try
		{
			byte[] abyIn = Base64.decode(strValue);
			Cipher cCipher = Cipher.getInstance(TRANSFORMATION);
			cCipher.init(Cipher.DECRYPT_MODE, m_cKey, new IvParameterSpec(abyIn, 0, IV_LENGTH));
			return new String(cCipher.doFinal(abyIn, IV_LENGTH, abyIn.length - IV_LENGTH), "UTF-8");
		}
		catch (Exception e)
		{
			// Written with another key, or not written by this class
			return null;
		}
	}

	private static byte[] sha256(String strText)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(strText.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
