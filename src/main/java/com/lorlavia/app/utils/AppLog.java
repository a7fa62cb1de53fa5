package com.lorlavia.app.utils;

/**
 * The logging name most callers use. It is Logger under another name: the static log methods are
 * Logger's own, so the caller frame that Logger reports (stack depth 4) stays the real caller.
 */
public final class AppLog extends Logger {

    private AppLog() {
    }
}
