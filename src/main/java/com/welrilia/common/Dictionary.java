/*
 * Holds one parsed XML record as a string map that only this package can fill; readers fetch
 * values by the child element's name.
 */
package com.welrilia.common;

import java.util.HashMap;

// XML 응답의 레코드 하나 (자식 엘리먼트 이름 -> 값)
public class Dictionary {
	private HashMap<String, String> map = new HashMap<String, String>();

	void put(String key, String value) {
		map.put(key, value);
	}

	public String getString(String key) {
		return map.get(key);
	}

	/**
	 * A missing key or a non-numeric value gives 0, and surrounding spaces are trimmed first, so "
	 * 12 " reads as 12.
	 */
	public int getInt(String key) {
		try {
			return Integer.parseInt(map.get(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
