/*
 * Groups seven constraint controllers behind one lock and answers whether a work spec is blocked
 * by any of them. replace gives every controller a new set of work specs while detaching this
 * tracker as their callback, then reattaches it. reset clears each controller's matching ids and
 * unregisters it from its constraint tracker. All three operations hold mLock, so they never
 * interleave.
 */
package work.constraints;

import android.content.Context;

import handler.HandlerHolder;

import java.util.ArrayList;
import java.util.Collection;

import work.Logger2;

import controllers.ConstraintController;
import controllers.ConstraintListener;
import controllers.StorageConstraintController;
import controllers.SystemConstraintController;
import controllers.TypedConstraintController;

import trackers.ConstraintTracker;

public final class WorkConstraintsTracker implements ConstraintListener {

    public static final String TAG = Logger2.tag("WorkConstraintsTracker");

    public final WorkConstraintsCallback mCallback;
    public final ConstraintController[] mControllers;
    /**
     * Guards all controller state this class touches; reset takes each tracker's own lock inside
     * it, always in that order.
     */
    public final Object mLock;

    public WorkConstraintsTracker(
        Context context,
        HandlerHolder taskExecutor,
        WorkConstraintsCallback callback) {

        final Context appContext = context.getApplicationContext();
        mCallback = callback;
        // the int argument selects which constraint the controller checks
        mControllers = new ConstraintController[] {
                new TypedConstraintController(appContext, taskExecutor, 0),
                new TypedConstraintController(appContext, taskExecutor, 1),
                new TypedConstraintController(appContext, taskExecutor, 4),
                new TypedConstraintController(appContext, taskExecutor, 2),
                new TypedConstraintController(appContext, taskExecutor, 3),
                new SystemConstraintController(appContext, taskExecutor),
                new StorageConstraintController(appContext, taskExecutor),
        };
        mLock = new Object();
    }

    /**
     * Controllers are checked in array order and the first one that blocks is logged. A controller
     * whose currentValue is null is skipped, so it never blocks work.
     */
    public final boolean isWorkEligible(String workSpecId) {

        synchronized (mLock) {
            for (ConstraintController controller : mControllers) {
                Object currentValue = controller.currentValue;
                if (currentValue != null
                        && controller.isConstrained(currentValue)
                        && controller.matchingWorkSpecIds.contains(workSpecId)) {
                    Logger2.getInstance().debug(TAG, String.format("Work %s constrained by %s", workSpecId, controller.getClass().getSimpleName()));

                    return false;
                }
            }
        }

        return true;
    }

    public final void replace(Collection workSpecs) {

        synchronized (mLock) {

            // Detaching first keeps each controller's callback null while replace(workSpecs) swaps
            // its spec set; updateCallback is told of the change along with the current value.
            for (ConstraintController controller : mControllers) {
                if (controller.callback != null) {
                    controller.callback = null;
                    controller.updateCallback(null, controller.currentValue);
                }
            }

            for (ConstraintController controller : mControllers) controller.replace(workSpecs);

            // After the first pass every callback is null, so each controller is reattached here
            // and updateCallback runs once per controller.
            for (ConstraintController controller : mControllers) {
                if (controller.callback != this) {
                    controller.callback = this;
                    controller.updateCallback(this, controller.currentValue);
                }
            }
        }
    }

    public final void reset() {

        synchronized (mLock) {

            for (ConstraintController controller : mControllers) {
                ArrayList matchingWorkSpecIds = controller.matchingWorkSpecIds;
                // Controllers with no matching ids are skipped, and their tracker registration is
                // left as it is.
                if (!matchingWorkSpecIds.isEmpty()) {
                    matchingWorkSpecIds.clear();
                    ConstraintTracker tracker = controller.tracker;
                    // stop the tracker once no controller listens to it any more
                    synchronized (tracker.lock) {
                        // remove returns true only if this controller was registered, so tracking
                        // stops only when its own removal leaves the list empty.
                        if (tracker.listeners.remove(controller) && tracker.listeners.isEmpty()) {
                            tracker.stopTracking();
                        }
                    }
                }
            }
        }
    }
}
