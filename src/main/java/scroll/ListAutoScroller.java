/*
 * Touch listener that auto-scrolls a ListView while a finger is held near one of its edges. Each
 * touch event turns the finger position into a target velocity per axis, stored in scrollState,
 * based on how deep the finger sits inside an edge band. The first event that finds the list able
 * to move in the vertical direction starts scrollRunnable, delayed by the tap timeout the first
 * time in a gesture. Lifting or cancelling the touch hands off to advanceScroll, which records
 * ramp-down timing in the same shared state.
 */
package scroll;

import viewcompat.ViewStyleHelper;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import java.util.WeakHashMap;

public final class ListAutoScroller implements View.OnTouchListener {
    /**
     * Per-axis factor (index 0 is x, 1 is y) that is multiplied by the target's size to get the
     * velocity scale.
     */
    public final float[] acceleration;
    public int delay;
    public boolean delayScheduled;
    public boolean animating;
    public boolean animationStarted;
    public final AccelerateInterpolator interpolator;
    public boolean enabled;
    /**
     * Used as the upper bound, in pixels, on each axis's edge band size; it starts at
     * Float.MAX_VALUE, so by default the band is not capped.
     */
    public final float[] maxRelativeVelocity;
    /**
     * Selects how computeEdgeValue treats positions: 0 and 1 use an inner band, 2 reacts only to
     * positions outside the view.
     */
    public int edgeMode;
    public final ListView listView;
    /**
     * Minimum and maximum velocities are in pixels per millisecond, set from density in the
     * constructor.
     */
    public final float[] minVelocity;
    public final float[] maxVelocity;
    public androidx.activity.c_2 scrollRunnable;
    public final ScrollerState scrollState;
    public final View target;
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public boolean touchDown;
    /**
     * Fraction of the view's size on each axis that forms the edge band where scrolling starts.
     */
    public final float[] relativeEdges;

    public ListAutoScroller(ListView listView) {
        this.scrollState = new ScrollerState();
        this.interpolator = new AccelerateInterpolator();
        this.relativeEdges = new float[]{0.0f, 0.0f};
        this.maxRelativeVelocity = new float[]{3.40282347E+38f, 3.40282347E+38f};
        this.acceleration = new float[]{0.0f, 0.0f};
        this.minVelocity = new float[]{0.0f, 0.0f};
        this.maxVelocity = new float[]{3.40282347E+38f, 3.40282347E+38f};

        this.target = listView;

        // 1575 dp per second is converted to pixels and then divided by 1000 to get pixels per
        // millisecond; at density 2 this gives (int)(3150.5) = 3150, or 3.15 px/ms.
        int maxVelocity = (int) (Resources.getSystem().getDisplayMetrics().density * 1575.0f + 0.5f);
        float f2 = maxVelocity / 1000.0f;
        this.maxVelocity[0] = f2;
        this.maxVelocity[1] = f2;

        // The minimum is 315 dp per second, so at density 2 it becomes 630 px, or 0.63 px/ms.
        int minVelocity = (int) (Resources.getSystem().getDisplayMetrics().density * 315.0f + 0.5f);
        float f3 = minVelocity / 1000.0f;
        this.minVelocity[0] = f3;
        this.minVelocity[1] = f3;

        this.edgeMode = 1;
        this.maxRelativeVelocity[0] = Float.MAX_VALUE;
        this.maxRelativeVelocity[1] = Float.MAX_VALUE;
        this.relativeEdges[0] = 0.2f;
        this.relativeEdges[1] = 0.2f;
        this.acceleration[0] = 0.001f;
        this.acceleration[1] = 0.001f;
        // The start delay is one tap timeout, so a quick tap near an edge does not begin
        // scrolling.
        this.delay = tapTimeout;
        this.scrollState.rampUpDuration = 500;
        this.scrollState.rampDownDuration = 500;
        this.listView = listView;
    }

    public static float clamp(float n, float n2, float n3) {
        if (n > n3) {
            return n3;
        }
        if (n < n2) {
            return n2;
        }
        return n;
    }

    /**
     * Returns a signed velocity for one axis: the edge band is relativeEdges times the view size,
     * clamped to [0, maxRelativeVelocity]. The trailing-edge value minus the leading-edge value
     * gives a signed strength, which is eased by the interpolator and scaled by acceleration times
     * the target size. Example with size 1000, target 1000 and y 50: the band is 200, the leading
     * value is 1 - 50/200 = 0.75 and the trailing value is 0, so the strength is -0.75. Easing
     * gives -0.5625 and the scale is 1.0, so with density 1 limits of 0.315 to 1.575 the result is
     * -0.5625.
     */
    public final float computeVelocity(int n, float f2, float f3, float f4) {
        float f5 = this.relativeEdges[n];
        float f6 = this.maxRelativeVelocity[n];

        f5 = f5 * f3;

        f6 = clamp(f5, 0.0f, f6);

        float edgeStart = computeEdgeValue(f2, f6);
        f3 = computeEdgeValue(f3 - f2, f6) - edgeStart;

        AccelerateInterpolator i = this.interpolator;
        // Easing is applied to the magnitude and the sign is put back, so both directions
        // accelerate the same way.
        if (f3 < 0) {
            f2 = -i.getInterpolation(-f3);
        } else if (f3 > 0.0f) {
            f2 = i.getInterpolation(f3);
        } else {
            f2 = 0.0f;
            return f2;
        }

        f3 = clamp(f2, -1.0f, 1.0f);

        if (f3 != 0) {
            f2 = this.acceleration[n];
            float f7 = this.minVelocity[n];
            float f8 = this.maxVelocity[n];
            f2 *= f4;
            if (f3 > 0.0f) {
                return clamp(f3 * f2, f7, f8);
            }
            // The magnitude is clamped and then the sign is restored, so any nonzero result is at
            // least minVelocity in size.
            return -clamp(-f3 * f2, f7, f8);
        }

        return 0.0f;
    }

    /**
     * In modes 0 and 1, a position inside [0, band) maps to 1 at the outer edge, falling linearly
     * to 0 at the band's inner boundary. A negative position yields 1 only in mode 1 while already
     * animating, so scrolling continues when the finger leaves the view. Mode 2 returns |f| / band
     * for negative positions only. A band of 0 and any other mode give 0.
     */
    public final float computeEdgeValue(float f, float f2) {
        if (f2 != 0.0f) {
            int n = this.edgeMode;
            if (n != 0 && n != 1) {
                if (n == 2 && f < 0.0f) {
                    return f / -f2;
                }
            } else if (f < f2) {
                if (f >= 0.0f) {
                    return 1.0f - f / f2;
                }
                if (this.animating && n == 1) {
                    return 1.0f;
                }
            }
        }
        return 0.0f;
    }

    /**
     * DOWN resets delayScheduled so each new gesture waits the delay again. MOVE only refreshes
     * the target velocities. UP and CANCEL (3) start ramp-down, and other actions are ignored.
     */
    public final boolean handleTouch(View view, MotionEvent motionEvent) {
        if (!this.enabled) {
            return false;
        }

        int n = motionEvent.getActionMasked();
        switch (n) {
            default: {
                return false;
            }
            case MotionEvent.ACTION_DOWN: {
                this.touchDown = true;
                this.delayScheduled = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            case MotionEvent.ACTION_UP:
            case 3: {
                advanceScroll();
                return false;
            }
        }

        // The view's own size sets the edge band, while the target's size scales the velocity.
        float f = this.computeVelocity(0, motionEvent.getX(), view.getWidth(), this.target.getWidth());
        float f2 = this.computeVelocity(1, motionEvent.getY(), view.getHeight(), this.target.getHeight());
        ScrollerState state = this.scrollState;
        state.targetVelocityX = f;
        state.targetVelocityY = f2;

        // Scrolling only starts when not already animating and the list still has room in the
        // vertical direction of the target velocity.
        if (!this.animating && this.canScrollList()) {
            if (this.scrollRunnable == null) {
                this.scrollRunnable = new androidx.activity.c_2(5, this);
            }
            this.animating = true;
            this.animationStarted = true;

            // Only the first start in a gesture is delayed; later starts run the runnable
            // immediately.
            if (!this.delayScheduled && this.delay > 0) {
                View view2 = this.target;
                Runnable runnable = this.scrollRunnable;
                WeakHashMap weakHashMap = ViewStyleHelper.viewMap;
                view2.postOnAnimationDelayed(runnable, this.delay);
            } else {
                this.scrollRunnable.run();
            }

            this.delayScheduled = true;
        }

        return false;
    }

    /**
     * If animationStarted is set, this only clears animating. Otherwise it records when the stop
     * happened and the value at that moment, with the elapsed time clamped to [0,
     * rampDownDuration].
     */
    public final void advanceScroll() {
        if (this.animationStarted) {
            this.animating = false;
            return;
        }

        ScrollerState state;
        state = this.scrollState;
        long n = AnimationUtils.currentAnimationTimeMillis();
        int n2 = (int) (n - state.startTime);
        int rampDown = state.rampDownDuration;
        if (n2 > rampDown) {
            n2 = rampDown;
        } else if (n2 < 0) {
            n2 = 0;
        }
        state.effectiveRampDown = n2;
        state.stopValue = state.getValueAt(n);
        state.stopTime = n;
    }

    public final boolean canScrollList() {
        ScrollerState state = this.scrollState;
        int n;
        // Dividing by the absolute value gives the sign of the vertical velocity, -1 or 1; a zero
        // velocity gives 0/0 = NaN, which casts to 0 and so returns false below.
        n = (int) (state.targetVelocityY / Math.abs(state.targetVelocityY));
        Math.abs(state.targetVelocityX);

        if (n == 0) return false;

        if (this.listView.getCount() == 0) return false;

        final int l = this.listView.getChildCount();
        final int first = this.listView.getFirstVisiblePosition();

        // Downward scrolling is possible if items lie past the last visible one or the last
        // child's bottom extends below the list.
        if (n > 0) {
            return (first + l) < this.listView.getCount() ||
                    this.listView.getChildAt(l - 1).getBottom() > this.listView.getHeight();
        } else if (n < 0) {
            // Upward scrolling is possible if items lie before the first visible one or the first
            // child is partly above the top.
            return first > 0 ||
                    this.listView.getChildAt(0).getTop() < 0;
        }

        return false;
    }

    /**
     * The result of handleTouch is ignored and false is always returned, so the ListView still
     * handles every event itself.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent p1) {
        this.handleTouch(view, p1);
        return false;
    }
}
