/*
 * Gives subclasses an input connection wrapper built with a null target and mutable set to false.
 */
package support.input;

import android.view.inputmethod.InputConnectionWrapper;

public abstract class CommitInputConnection extends InputConnectionWrapper {
    protected CommitInputConnection() {
        super(null, false);
    }
}
