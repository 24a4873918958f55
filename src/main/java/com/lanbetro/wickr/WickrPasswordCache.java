/*
 * Holds two byte arrays built on the native side; the constructor stores the references and the
 * getters return those same arrays, so anyone who changes a returned array changes the cache.
 */
package com.lanbetro.wickr;

/**
 * A password cached by the native library: the key it was encrypted with (stored in pcc.wic) and
 * the encrypted local data (stored in pcd.wic). Built only by native code.
 */
public class WickrPasswordCache {

	private byte[] keyToCacheData;
	private byte[] encLocalData;

	public WickrPasswordCache(byte[] keyToCacheData, byte[] encLocalData) {
		this.keyToCacheData = keyToCacheData;
		this.encLocalData = encLocalData;
	}

	public byte[] getKeyToCacheData() {
		return keyToCacheData;
	}

	public byte[] getEncLocalData() {
		return encLocalData;
	}
}
