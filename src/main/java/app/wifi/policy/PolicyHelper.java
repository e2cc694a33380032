package app.wifi.policy;

/**
 * Created with each WifiPolicyUtils and never read.
 */
public final class PolicyHelper {
}
