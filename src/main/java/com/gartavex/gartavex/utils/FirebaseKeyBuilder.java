/*
 * Buffers typed key/value pairs in insertion order, then passes each to Firebase Crashlytics as a
 * custom key when setFirebaseKeys is called. Each put records a DataTypes tag beside the boxed
 * value, so the switch can pick the matching setCustomKey overload. Entries stay buffered until
 * clear(), so a second setFirebaseKeys call sends them again. A key put twice is sent twice, and
 * the later value is applied last.
 */
package com.gartavex.gartavex.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class FirebaseKeyBuilder {

    private enum DataTypes {
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        STRING,
        BOOL;
    }

    private static class Data {
        private String key;
        private DataTypes type;
        private Object value;

        Data(String key, DataTypes type, Object value) {
            this.key = key;
            this.type = type;
            this.value = value;
        }
    }

    private ArrayList<Data> data;

    public FirebaseKeyBuilder() {
        data = new ArrayList<Data>();
    }

    public void clear() {
        data.clear();
    }

    public void put(String key, int val) {
        data.add(new Data(key, DataTypes.INT, val));
    }

    public void put(String key, long val) {
        data.add(new Data(key, DataTypes.LONG, val));
    }

    public void put(String key, float val) {
        data.add(new Data(key, DataTypes.FLOAT, val));
    }

    public void put(String key, double val) {
        data.add(new Data(key, DataTypes.DOUBLE, val));
    }

    public void put(String key, String val) {
        data.add(new Data(key, DataTypes.STRING, val));
    }

    public void put(String key, boolean val) {
        data.add(new Data(key, DataTypes.BOOL, val));
    }

    /**
     * Each cast unboxes the wrapper that the matching put stored, so an INT entry holds an Integer
     * and (int) d.value cannot fail.
     */
    public void setFirebaseKeys() {
        for (Data d : data) {
            switch (d.type) {
                case INT:
                    FirebaseCrashlytics.getInstance().setCustomKey(d.key, (int) d.value);
                    break;
                case LONG:
                    FirebaseCrashlytics.getInstance().setCustomKey(d.key, (long) d.value);
                    break;
                case FLOAT:
                    FirebaseCrashlytics.getInstance().setCustomKey(d.key, (float) d.value);
                    break;
                case DOUBLE:
                    FirebaseCrashlytics.getInstance().setCustomKey(d.key, (double) d.value);
                    break;
                case STRING:
                    FirebaseCrashlytics.getInstance().setCustomKey(d.key, (String) d.value);
                    break;
                case BOOL:
                    FirebaseCrashlytics.getInstance().setCustomKey(d.key, (boolean) d.value);
                    break;
            }

        }
    }

}
