// Stand-in for ManasCore's Changeable: a value hooks may read and replace.
package io.github.manasmods.manascore.network.api.util;

public final class Changeable<T> {
    private final T original;
    private T value;

    private Changeable(T value) {
        this.original = value;
        this.value = value;
    }

    public static <T> Changeable<T> of(T value) {
        return new Changeable<>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public boolean isChanged() {
        return value != original;
    }
}
