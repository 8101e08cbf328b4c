// Stand-in for Amazon Whisperlink util.Log: the SDK's debug-log switch (nothing here logs through it).
package com.amazon.whisperlink.util;

public class Log {
    public static boolean debugLogsEnabled = true;

    public static void turnOffDebugLogs() { debugLogsEnabled = false; }
}
