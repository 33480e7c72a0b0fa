/*
 * Key-value byte storage for saving, reading and deleting records by key.
 */
package com.elmetia.qiniu.android.storage;

public interface Recorder {
    public void set(String key, byte[] value);

    public byte[] get(String key);

    public void del(String key);
}
