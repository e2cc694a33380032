/*
 * Declares an empty abstract class that carries no state or behavior.
 */
package app.kpu.operation;

public abstract class OperationSwitchMap {}
