// Stand-in for the Knox SDK's NtpInfo (NTP server settings handed to DateTimePolicy.setNtpInfo): keeps what it is set to.
package com.samsung.android.knox.datetime;

public class NtpInfo {
    private String server;
    private long timeout;
    private int maxAttempts;
    private long pollingInterval;
    private long pollingIntervalShorter;

    public void setServer(String server) { this.server = server; }
    public String getServer() { return server; }
    public void setTimeout(long timeout) { this.timeout = timeout; }
    public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
    public int getMaxAttempts() { return maxAttempts; }
    public void setPollingInterval(long pollingInterval) { this.pollingInterval = pollingInterval; }
    public void setPollingIntervalShorter(long pollingIntervalShorter) { this.pollingIntervalShorter = pollingIntervalShorter; }
}
