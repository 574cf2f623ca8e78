/*
 * Keeps one process-wide text log, created lazily by getInstance; append adds timestamped entries
 * to it, so the string only grows.
 */
package com.brirotec.util;

import java.util.Calendar;

public class LogBuffer {
    private static LogBuffer _instance;
    public String log = "";

    public static LogBuffer getInstance() {
        if (_instance == null) {
            _instance = new LogBuffer();
        }
        return _instance;
    }

    public void append(String message) {
        Calendar c = Calendar.getInstance();
        // Fields are not zero-padded and MONTH is zero-based as Calendar returns it, so March
        // appears as 2 and 9:05 as 9:5.
        String timestamp = "" + c.get(Calendar.DATE) + "/" + c.get(Calendar.MONTH) + "/" + c.get
                (Calendar.YEAR) + "-" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)
                + ":" + c.get(Calendar.SECOND) + ":" + c.get(Calendar.MILLISECOND);

        log += timestamp + " => " + message + "\n\n";
    }
}
