/*
 * Value object holding the settings that shape text layout: a TextPaint, a direction heuristic, a
 * break strategy and a hyphenation frequency. It is built either from an existing
 * PrecomputedText.Params or from those parts directly. Equality and hashing compare individual
 * paint attributes rather than the paint object, so two distinct paints with matching settings
 * count as equal.
 */
package text.layout;

import android.graphics.Paint;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    
    public final TextPaint paint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;
    
    public TextLayoutParams(PrecomputedText.Params params) {
        paint = params.getTextPaint();
        textDirection = params.getTextDirection();
        breakStrategy = params.getBreakStrategy();
        hyphenationFrequency = params.getHyphenationFrequency();
    }

    public TextLayoutParams(
        TextPaint paint,
        TextDirectionHeuristic textDirection,
        int breakStrategy,
        int hyphenationFrequency
    ) {
        // On Q and later the parts go through a Params builder and are built, but the result is
        // not kept. Anything the builder throws propagates before a field is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextLayoutUtils.prepare();
            TextLayoutUtils.buildParams(
                TextLayoutUtils.createParamsBuilder(paint)
                    .setBreakStrategy(breakStrategy)
                    .setHyphenationFrequency(hyphenationFrequency)
                    .setTextDirection(textDirection)
            );
        }
        this.paint = paint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextLayoutParams)) {
            return false;
        }
        final TextLayoutParams other = (TextLayoutParams) o;
        // Float attributes are compared with ==, so they must match exactly. Font feature settings
        // use TextUtils.equals, which treats two nulls as equal.
        if (!(
            breakStrategy == other.breakStrategy
                && hyphenationFrequency == other.hyphenationFrequency
                && paint.getTextSize() == other.paint.getTextSize()
                && paint.getTextScaleX() == other.paint.getTextScaleX()
                && paint.getTextSkewX() == other.paint.getTextSkewX()
                && paint.getLetterSpacing() == other.paint.getLetterSpacing()
                && paint.isElegantTextHeight() == other.paint.isElegantTextHeight()
                && TextUtils.equals(paint.getFontFeatureSettings(), other.paint.getFontFeatureSettings())
                && paint.getFlags() == other.paint.getFlags()
                && paint.getTextLocales().equals(other.paint.getTextLocales())
        )) {
            return false;
        }


        // The typeface comparison handles null, but textDirection is compared by identity, so two
        // heuristics are equal here only when they are the same instance.
        return (paint.getTypeface() == null
            ? other.paint.getTypeface() == null
            : paint.getTypeface().equals(other.paint.getTypeface()))
            && textDirection == other.textDirection;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of what equals compares (font feature settings are left out), so equal
        // objects still get equal hashes.
        return Objects.hash(
            paint.getTextSize(),
            paint.getTextScaleX(),
            paint.getTextSkewX(),
            paint.getLetterSpacing(),
            paint.getFlags(),
            paint.getTextLocales(),
            paint.getTypeface(),
            paint.isElegantTextHeight(),
            textDirection,
            breakStrategy,
            hyphenationFrequency
        );
    }

    @Override
    public String toString() {
        String result = "{";
        result += "textSize=" + paint.getTextSize();
        result += ", textScaleX=" + paint.getTextScaleX();
        result += ", textSkewX=" + paint.getTextSkewX();
        result += ", letterSpacing=" + paint.getLetterSpacing();
        result += ", elegantTextHeight=" + paint.isElegantTextHeight();
        result += ", textLocale=" + paint.getTextLocales();
        result += ", typeface=" + paint.getTypeface();
        // Font variation settings are printed but take no part in equals or hashCode.
        result += ", variationSettings=" + paint.getFontVariationSettings();
        result += ", textDir=" + textDirection;
        result += ", breakStrategy=" + breakStrategy;
        result += ", hyphenationFrequency=" + hyphenationFrequency;
        return result + "}";
    }
}
