package com.welvolor.android.utils;

import java.util.LinkedHashMap;

public class BRHashMap extends LinkedHashMap<String, Object> {

    public BRHashMap() {
    }

    public BRHashMap(String key, Object value) {
        put(key, value);
    }

    /**
     * Returns defaultValue only when the key is absent; a key mapped to null returns null. The unchecked cast
     * cannot fail here, so a type mismatch surfaces at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        try {
            return containsKey(key) ? (T) super.get(key) : defaultValue;
        } catch (Throwable throwable) {
            return defaultValue;
        }
    }

    /**
     * Returns this so puts can be chained.
     */
    @Override
    public BRHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }

}
