/*
 * Builds typefaces from a single font family by calling the non-public
 * Typeface.createFromFamiliesWithDefault through reflection, using its four-argument form.
 */
package font;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TypefaceCompatApi28 extends TypefaceCompatApi26Impl {
    public TypefaceCompatApi28() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    }

    // Wraps the font family in a one-element array and creates the typeface from it.
    @Override
    public final Typeface createFromFamiliesWithDefault(Object array) {
        try {
            Object familyArray = Array.newInstance(this.mFontFamily, 1);
            Array.set(familyArray, 0, array);
            // The target is static, so the receiver is null; "sans-serif" is passed as the
            // fallback name and -1 for both int parameters.
            return (Typeface) this.mCreateFromFamiliesWithDefault.invoke(null, familyArray, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final Method obtainCreateFromFamiliesWithDefaultMethod(Class fontFamilyClass) throws NoSuchMethodException {
        Object array = Array.newInstance(fontFamilyClass, 1);
        // The first parameter type is an array of a class known only at runtime, so a one-element
        // array is created just to obtain its class.
        Method m = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", new Class[]{array.getClass(), String.class, Integer.TYPE, Integer.TYPE});
        m.setAccessible(true);
        return m;
    }
}
