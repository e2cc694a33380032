/*
 * Declares an empty interface with no methods, usable only as a marker type.
 */
package support.input;

public interface InputConnectionCompat$OnCommitContentListener {
}
