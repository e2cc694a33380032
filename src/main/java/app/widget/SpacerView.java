/*
 * Invisible helper widget whose margin and gone-widget settings are written straight into its
 * SpacerWidget layout object. It starts as GONE (8), so it takes no space in layout.
 */
package app.widget;

import android.content.Context;

import solver.SpacerWidget;

public final class SpacerView extends BaseWidget {
    public SpacerWidget layoutParams;
    public int type;
    public int computedType;

    public SpacerView(Context context) {
        super(context);
        setVisibility(8);
    }

    /**
     * The margin accessors need layoutParams to be assigned beforehand, since it is never created
     * here.
     */
    public int getMargin() {
        return this.layoutParams.margin;
    }

    public int getType() {
        return this.type;
    }

    public void setAllowsGoneWidget(boolean z) {
        this.layoutParams.allowsGoneWidget = z;
    }

    public void setDpMargin(int i) {
        // Converts dp to pixels and rounds. For example, density 1.5 and 5 dp give 7.5 + 0.5 = 8
        // px.
        this.layoutParams.margin = (int) ((getResources().getDisplayMetrics().density * i) + 0.5f);
    }

    public void setMargin(int i) {
        this.layoutParams.margin = i;
    }

    public void setType(int i) {
        this.type = i;
    }
}
