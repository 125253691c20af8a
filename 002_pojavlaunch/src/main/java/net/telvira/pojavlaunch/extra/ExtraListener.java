/*
 * One callback type for ExtraCore, with the value's type chosen per listener.
 */
package net.telvira.pojavlaunch.extra;

@FunctionalInterface
public interface ExtraListener<T> {
    /** Called with each value set under {@code key}; returning true removes this listener. */
    boolean onValueSet(String key, T value);
}
