/*
 * Three-valued enum, ALL_INSTALLED, PARTIAL_INSTALLED or NOT_EXIST, with no fields or methods.
 */
package app.kpu.monitor;

public enum InstallState {
    ALL_INSTALLED,
    PARTIAL_INSTALLED,
    NOT_EXIST
}
