package policy;

/**
 * What app.callback.PolicyCallback is told about a policy change; nothing reads its contents.
 */
public final class PolicyInfo {
}
