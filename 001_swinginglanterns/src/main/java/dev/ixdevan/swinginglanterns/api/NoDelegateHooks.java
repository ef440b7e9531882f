/*
 * Supplies the single stateless no-op hooks object that DelegateHooks.none() casts to any type
 * parameters.
 */
package dev.ixdevan.swinginglanterns.api;

final class NoDelegateHooks implements DelegateHooks<Object, Object> {

    static final NoDelegateHooks INSTANCE = new NoDelegateHooks();

    private NoDelegateHooks() {}

}
