/*
 * Base for operators that keep the source they dispatch to, fixed at construction.
 */
package app.reactive.ops;

import reactive.SafeObserver;

public abstract class UpstreamObserver extends SafeObserver {

    public final SafeObserver upstream;

    public UpstreamObserver(SafeObserver upstream) {
        this.upstream = upstream;
    }
}
