// Replacement for the Connect SDK (no registry serves the fork): marker of a capability interface.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
}
