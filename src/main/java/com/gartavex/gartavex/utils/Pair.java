package com.gartavex.gartavex.utils;

import java.util.Objects;

/**
 * Two values held together; equal pairs hash alike, so a Pair can key a map.
 */
public class Pair<A, B> {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a Pair subclass equal a plain Pair with the same values; Objects.equals
        // and Objects.hash accept null for either value.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(a, pair.a) && Objects.equals(b, pair.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
