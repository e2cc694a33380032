// Stand-in for the Knox SDK's KnoxZtException (unchecked).
package com.samsung.android.knox.zt;

public class KnoxZtException extends RuntimeException {
    public KnoxZtException(String message) {
        super(message);
    }
}
