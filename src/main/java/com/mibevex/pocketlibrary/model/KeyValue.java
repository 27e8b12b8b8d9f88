package com.mibevex.pocketlibrary.model;

/**
 * A key paired with its value, e.g. a licence label and the address of the licence text.
 */
public class KeyValue {
    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
