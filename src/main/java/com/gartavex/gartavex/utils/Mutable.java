package com.gartavex.gartavex.utils;

/**
 * A holder whose value can be replaced, for use from lambdas and anonymous classes.
 */
public class Mutable<T> {
    /**
     * The value may be null; nothing here checks it, and reads and writes are unsynchronized.
     */
    private T value;

    public Mutable(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
