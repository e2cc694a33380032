/*
 * Declares an abstract class with no members, so it cannot be instantiated directly.
 */
package app.policy.applier2;

public abstract class OperationSwitchMap {
}
