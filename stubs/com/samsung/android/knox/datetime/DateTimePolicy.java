// Stand-in for the Knox SDK's DateTimePolicy: keeps the NTP settings and the date/time-change flag it is set to; calls succeed.
package com.samsung.android.knox.datetime;

public class DateTimePolicy {
    private NtpInfo ntpInfo;
    private boolean dateTimeChangeAllowed = true;

    public boolean setNtpInfo(NtpInfo info) {
        ntpInfo = info;
        return true;
    }

    public NtpInfo getNtpInfo() {
        return ntpInfo;
    }

    public boolean setDateTimeChangeAllowed(boolean allow) {
        dateTimeChangeAllowed = allow;
        return true;
    }

    public boolean isDateTimeChangeAllowed() {
        return dateTimeChangeAllowed;
    }
}
