/*
 * Wraps PrecomputedText.Params.Builder: creates one from a paint, builds it and discards the
 * result; prepare does nothing.
 */
package text.layout;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextLayoutUtils {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }
    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();   
    }
    public static void prepare() {}
}
