/*
 * Stand-in for com.weibo.net.WeiboParameters of the Sina Weibo Android SDK: ordered request
 * parameters.
 */
package com.weibo.net;

import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {
	private final List<String> m_listKeys = new ArrayList<String>();
	private final List<String> m_listValues = new ArrayList<String>();

	public void add(String key, String value) {
		m_listKeys.add(key);
		m_listValues.add(value);
	}

	int size() {
		return m_listKeys.size();
	}

	String getKey(int i) {
		return m_listKeys.get(i);
	}

	String getValue(int i) {
		return m_listValues.get(i);
	}

	/** The first value under the key, or null. */
	String getValue(String key) {
		final int i = m_listKeys.indexOf(key);
		return (i < 0) ? null : m_listValues.get(i);
	}
}
