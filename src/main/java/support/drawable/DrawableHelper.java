package support.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

/**
 * getDrawable delegates straight to the ResourceManagerInternal singleton; the scratch value, tint cache
 * and lock here play no part in it.
 */
public abstract class DrawableHelper {
    private static final ThreadLocal<TypedValue> SCRATCH_TYPE_VALUE = new ThreadLocal<>();
    private static final WeakHashMap<Context, SparseArray<ColorStateList>> TINT_CACHE = new WeakHashMap<>(0);
    public static final Object lock = new Object();

    public static Drawable getDrawable(final Context context, final int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
