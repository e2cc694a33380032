/*
 * Declares an empty abstract class with no members, usable only as a type.
 */
package kpu.policy;

public abstract class PolicyTargetModeSwitchMap {
}
