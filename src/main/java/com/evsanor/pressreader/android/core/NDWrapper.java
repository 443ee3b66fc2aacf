package com.evsanor.pressreader.android.core;

/**
 * Mutable holder for one value, so anonymous listeners and callbacks can hand a result back to
 * the method that created them.
 */
public class NDWrapper<T> {

    public T value;

    public NDWrapper() {
    }

    public NDWrapper(T value) {
        this.value = value;
    }
}
