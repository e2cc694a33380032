/*
 * Makes Gson leave out every field marked with @SensitiveData when it serializes or parses, while
 * keeping every class.
 */
package app.kpu.util2;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import helper.SensitiveData;

/**
 * Exclusion strategy of GsonProvider.gsonWithAdapter: skips fields annotated with @SensitiveData.
 */
public final class ApplicationPolicyExtApplier implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(SensitiveData.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
