/*
 * Makes NestedScrollView look like a platform ScrollView to accessibility services: events report
 * scroll position and range, and the node exposes scroll actions only in the directions that still
 * have room. Scroll actions move the view by one page, meaning its height minus vertical padding,
 * and stop at either end of the range.
 */
package scroll;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import accessibility.AccessibilityActionWrapper;
import accessibility.AccessibilityNodeInfoWrapper;
import viewcompat.AccessibilityDelegateBase;

public final class NestedScrollViewAccessibilityDelegate extends AccessibilityDelegateBase {

    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);

        NestedScrollView nestedScrollView = (NestedScrollView) host;

        event.setClassName(ScrollView.class.getName());
        event.setScrollable(nestedScrollView.getScrollRange() > 0);
        event.setScrollX(nestedScrollView.getScrollX());
        event.setScrollY(nestedScrollView.getScrollY());
        event.setMaxScrollX(nestedScrollView.getScrollX());
        event.setMaxScrollY(nestedScrollView.getScrollRange());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoWrapper info) {
        // Base node setup is done by the wrapped platform delegate on the unwrapped
        // AccessibilityNodeInfo.
        View.AccessibilityDelegate superDelegate = this.delegate;
        AccessibilityNodeInfo infoObject = info.nodeInfo;

        superDelegate.onInitializeAccessibilityNodeInfo(host, infoObject);

        NestedScrollView nestedScrollView = (NestedScrollView) host;
        infoObject.setClassName(ScrollView.class.getName());
        // A disabled view is marked neither scrollable nor given scroll actions.
        if (nestedScrollView.isEnabled()) {
            final int i = nestedScrollView.getScrollRange();
            if (i > 0) {
                infoObject.setScrollable(true);
                // Backward and up are offered only when the view is scrolled away from the top;
                // forward and down are offered only when it is short of the scroll range.
                if (nestedScrollView.getScrollY() > 0) {
                    infoObject.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_BACKWARD.action);
                    infoObject.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_UP.action);
                }
                if (nestedScrollView.getScrollY() < i) {
                    infoObject.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_FORWARD.action);
                    infoObject.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_DOWN.action);
                }
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The base class gets first chance at the action; only unhandled actions are treated here.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }

        NestedScrollView nestedScrollView = (NestedScrollView) host;
        if (!nestedScrollView.isEnabled()) {
            return false;
        }

        switch (action) {
            // 4096 is the platform's scroll-forward action, handled the same as scroll-down.
            case 4096:
            case android.R.id.accessibilityActionScrollDown: {
                // A page is the visible content height. With height 1000 and padding 50 top and
                // bottom, the page is 900. From scrollY 2000 with range 2500, the target is
                // min(2900, 2500) = 2500, so dy is 500.
                final int i = nestedScrollView.getHeight() - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                int j = nestedScrollView.getScrollY();

                int dy = Math.min(j + i, (nestedScrollView).getScrollRange());
                dy = dy - (nestedScrollView).getScrollY();
                // At the bottom dy is 0, and false tells the caller that nothing moved.
                if (dy != 0) {
                    nestedScrollView.u(0 - (nestedScrollView).getScrollX(), dy, true);
                    return true;
                }
                return false;
            }

            // 8192 is the platform's scroll-backward action, handled the same as scroll-up.
            case 8192:
            case android.R.id.accessibilityActionScrollUp: {
                final int i = nestedScrollView.getHeight() - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();

                // The target is clamped at 0. From scrollY 300 with a 900 page, it is max(-600, 0)
                // = 0, so dy is -300.
                int dy = Math.max((nestedScrollView).getScrollY() - i, 0);
                dy = dy - (nestedScrollView).getScrollY();
                if (dy != 0) {
                    nestedScrollView.u(0 - (nestedScrollView).getScrollX(), dy, true);
                    return true;
                }
                return false;
            }

            default: {
                return false;
            }
        }
    }
}
