/*
 * Callback with one method that takes and returns nothing, so a lambda or method reference can
 * supply it.
 */
package ru.galteno.w2w.components;

@FunctionalInterface
public interface AlertCommand {
    void run();
}
