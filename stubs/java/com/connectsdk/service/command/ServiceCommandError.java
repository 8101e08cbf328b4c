// Replacement for the Connect SDK (no registry serves the fork): a failed device command.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    final int code;

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public static ServiceCommandError notSupported() {
        return new ServiceCommandError(503, "not supported");
    }

    public static ServiceCommandError getError(int code) {
        return new ServiceCommandError(code, code == 0 ? "connection failed" : "HTTP status " + code);
    }
}
