// Stand-in for Fabric (not served here): a kit that Fabric.with starts. No-op.
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit, which declares abstract methods subclasses implement.
 */
public abstract class Kit {
}
