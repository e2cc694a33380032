/*
 * Resolves a Typeface for a font request and reports it to a callback. Provider requests try three
 * sources in turn: a named system family, then FontProvider's cache, then a fetch. That fetch
 * either runs while this thread waits, optionally bounded by a timeout, or is queued with
 * concurrent requests for the same key merged under FontProvider.lock. Other requests are built
 * from resources by the SDK-specific IMPL chosen in the static initializer. Non-null results of
 * the cache, fetch and resource paths are also stored in typefaceCache under the key from
 * createCacheKey.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.core.DownloadWorker;
import app.core.ForegroundServiceHolder;
import app.task.LongPressTask;

import font.provider.FontFetchTask;
import font.provider.FontProvider;
import font.provider.FontProviderResult;
import font.provider.FontReplyHolder;
import font.provider.ReplyRunnable;

import util.cache.LruCache;
import util.callback.CallbackAdapter;
import util.dispatch.FontResult;
import util.dispatch.ProviderFontResult;
import util.dispatch.ResourceFontResult;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TypefaceCompat {
    /**
     * Written only at the end of loadFont, so a system-family match and the null results of failed
     * or queued fetches never enter it.
     */
    public static final LruCache typefaceCache;
    // Platform-specific implementation, chosen by SDK level.
    public static final CallbackAdapter IMPL;

    /**
     * Loads the typeface for a font resource entry and caches it under its resource key.
     */
    public static Typeface loadFont(final Context context, final FontResult request,
                                    final Resources resources, final int id, int style,
                                    final ForegroundServiceHolder fontCallback) {
        Typeface typeface;
        if (request instanceof ProviderFontResult) {
            ProviderFontResult providerRequest = (ProviderFontResult) request;

            Typeface cachedTypeface = null;
            // A result equal to the default normal typeface is treated as a miss, since an unknown
            // family name resolves to that default.
            if (providerRequest.systemFontFamilyName != null && !providerRequest.systemFontFamilyName.isEmpty()) {
                cachedTypeface = Typeface.create(providerRequest.systemFontFamilyName, 0);
                Typeface typefaceNormalStyle = Typeface.create(Typeface.DEFAULT, 0);
                if ((cachedTypeface == null) || cachedTypeface.equals(typefaceNormalStyle)) {
                    cachedTypeface = null;
                }
            }
            if (cachedTypeface != null) {
                // A system match is reported synchronously and returned without touching
                // FontProvider or typefaceCache.
                fontCallback.onSuccess(cachedTypeface);
                return cachedTypeface;
            }

            // A strategy of 0 makes this thread wait for the result; any other value queues the
            // fetch and returns null at once.
            final boolean isBlockingFetch = providerRequest.fetchStrategy == 0;
            Handler handler = new Handler(Looper.getMainLooper());
            final CallbackAdapter providerCallback = new CallbackAdapter(fontCallback);

            if (isBlockingFetch) {
                DownloadWorker fontProviderResultRequester =
                        new DownloadWorker(providerCallback, handler, 3);

                // The provider key joins identifier and style, so identifier "abc" with style 2
                // gives "abc-2"; each style is cached and fetched separately.
                String key = (String) providerRequest.request.identifier + "-" + style;
                cachedTypeface = (Typeface) FontProvider.cache.get(key);
                // Even a cache hit reaches the callback through a post to the main-thread handler,
                // so from the main thread it runs only after loadFont returns.
                if (cachedTypeface != null) {
                    // Typeface is in the cache, just return the cached Typeface.
                    ((Handler) fontProviderResultRequester.handler).post(
                            new ReplyRunnable(fontProviderResultRequester,
                                    (CallbackAdapter) fontProviderResultRequester.callback, cachedTypeface, 0));
                    typeface = cachedTypeface;
                } else if (providerRequest.timeout == -1) {
                    // Wait forever regardless on the result.
                    FontProviderResult result =
                            FontProvider.fetchTypeface(key, context, providerRequest.request, style);
                    // With a timeout of -1 the fetch ran on this thread with no time limit, and
                    // its result is handed to the requester whatever it holds.
                    fontProviderResultRequester.deliverResult(result);
                    typeface = result.typeface;
                } else {
                    // Explicit timeout is set, wait on the result with the timeout.
                    FontFetchTask fetchTask = new FontFetchTask(key, context, providerRequest.request, style, 0);
                    try {
                        // The fetch runs on FontProvider.executor while this thread waits up to
                        // timeout milliseconds; a timeout of 500 blocks for at most about half a
                        // second.
                        Future future = FontProvider.executor.submit(fetchTask);
                        Object value;
                        try {
                            value = future.get(providerRequest.timeout, TimeUnit.MILLISECONDS);
                        } catch (ExecutionException e) {
                            // A failure inside the task escapes as an unchecked RuntimeException
                            // rather than a reported failure.
                            throw new RuntimeException(e);
                        } catch (TimeoutException e) {
                            // A timeout is rethrown as InterruptedException so it shares the
                            // handler below with a real interrupt of this thread.
                            throw new InterruptedException("timeout");
                        }
                        FontProviderResult result = (FontProviderResult) value;
                        fontProviderResultRequester.deliverResult(result);
                        typeface = result.typeface;
                    } catch (InterruptedException e) {
                        ((Handler) fontProviderResultRequester.handler).post(
                                new LongPressTask(fontProviderResultRequester,
                                        (CallbackAdapter) fontProviderResultRequester.callback, -3));
                        // Both cases post a LongPressTask carrying -3 to the main-thread handler
                        // and return null.
                        typeface = null;
                    }
                }
            } else {
                DownloadWorker fontProviderResultRequester =
                        new DownloadWorker(providerCallback, handler, 3);

                String key = (String) providerRequest.request.identifier + "-" + style;
                Typeface cachedTypefaceBlocking = (Typeface) FontProvider.cache.get(key);
                if (cachedTypefaceBlocking != null) {
                    // Typeface is in the cache, just return the cached Typeface.
                    ((Handler) fontProviderResultRequester.handler).post(
                            new ReplyRunnable(fontProviderResultRequester,
                                    (CallbackAdapter) fontProviderResultRequester.callback, cachedTypefaceBlocking, 0));
                    typeface = cachedTypefaceBlocking;
                } else {
                    FontReplyHolder requester =
                            new FontReplyHolder(0, fontProviderResultRequester);
                    // The lock guards pendingReplies so only the first caller for a key starts a
                    // fetch; later callers for that key join its list.
                    synchronized (FontProvider.lock) {
                        ArrayList pendingRequesters = (ArrayList) FontProvider.pendingReplies.getOrDefault(key, null);
                        // If a request for the same key is already pending, add the callback
                        // to process the result when it is downloaded.
                        if (pendingRequesters != null) {
                            pendingRequesters.add(requester);
                            // A duplicate request returns null at once and starts no second fetch;
                            // its requester, wrapped with code 0, stays in the list for that key.
                            return null;
                        } else {
                            // Create the list of pending requesters for this key.
                            pendingRequesters = new ArrayList<>();
                            pendingRequesters.add(requester);
                            // The list marks the key as in flight before the lock is released; the
                            // fetch itself is started outside the lock.
                            FontProvider.pendingReplies.put(key, pendingRequesters);
                        }
                    }
                    // Request Typeface from provider
                    FontFetchTask fetchTask = new FontFetchTask(key, context, providerRequest.request, style, 1);
                    ThreadPoolExecutor executor = FontProvider.executor;
                    FontReplyHolder keyName = new FontReplyHolder(1, key);
                    // new Handler() needs a looper on the current thread, so threads without one
                    // get a main-looper handler instead.
                    Handler oldHandler = Looper.myLooper() == null
                            ? new Handler(Looper.getMainLooper())
                            : new Handler();
                    // The caller gets null here and nothing is put in typefaceCache.
                    executor.execute(new ReplyRunnable(oldHandler, fetchTask, keyName, 2));
                    typeface = null;
                }
            }
        } else {
            // Any request that is not a ProviderFontResult is cast to ResourceFontResult, so
            // another subtype fails with ClassCastException. The callback hears success or failure
            // before this method returns.
            typeface = IMPL.createFromResources(context, (ResourceFontResult) request, resources, style);
            if (typeface != null) {
                fontCallback.onSuccess(typeface);
            } else {
                fontCallback.onFailure();
            }
        }
        if (typeface != null) {
            typefaceCache.put(
                    createCacheKey(resources, id, style), typeface);
        }
        return typeface;
    }

    /**
     * Package "app", id 2131230720 and style 1 give "app-2131230720-1"; an id unknown to resources
     * makes getResourcePackageName throw.
     */
    public static String createCacheKey(Resources resources, int id, int style) {
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    static {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // IMPL is picked once per process: SDK 29 and up, then 28, then the base
            // implementation for every lower level.
            if (sdk >= 29) {
                IMPL = new TypefaceCompatApi29();
            } else if (sdk >= 28) {
                IMPL = new TypefaceCompatApi28();
            } else {
                IMPL = new TypefaceCompatBase();
            }
            typefaceCache = new LruCache(16);
        } catch (ReflectiveOperationException e) {
            // A reflective failure in a constructor fails this class's initialization, after which
            // later uses of TypefaceCompat throw NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }
}
