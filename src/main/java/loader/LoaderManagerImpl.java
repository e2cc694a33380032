/*
 * Binds a loader manager to its owner and, at construction, asks a DownloadWorker built over the
 * given store and LoaderViewModel.FACTORY for a LoaderViewModel. It prints itself as a short
 * identity tag for debugging.
 */
package loader;

import androidx.lifecycle.k;
import androidx.lifecycle.z_2;

import app.core.DownloadWorker;

import util.ReflectionUtils;

public final class LoaderManagerImpl extends LoaderManager2 {
    public final k owner;

    public LoaderManagerImpl(k owner, z_2 viewModelStore) {
        this.owner = owner;
        LoaderViewModel loaderViewModel = (LoaderViewModel) new DownloadWorker(5, viewModelStore, LoaderViewModel.FACTORY).get(LoaderViewModel.class);
    }

    @Override
    public final String toString() {
        // Builds a string such as "LoaderManager{1b6d3586 in " followed by the owner's short class
        // tag and "}}".
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        ReflectionUtils.appendShortClassTag(this.owner, sb);
        sb.append("}}");
        return sb.toString();
    }
}
