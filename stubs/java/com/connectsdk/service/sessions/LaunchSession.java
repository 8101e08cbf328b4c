// Replacement for the Connect SDK (no registry serves the fork): the token of one launch; callers only keep it.
package com.connectsdk.service.sessions;

public class LaunchSession {
}
