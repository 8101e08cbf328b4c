// Stand-in for Fabric Kit: the base of a Fabric SDK kit; here kits do nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
