/*
 * Bundles the collaborators a task queue works with: app context, dispatcher, settings, tracker,
 * work database and work name. All are fixed in the constructor, while pendingTasks and lock stay
 * mutable public fields.
 */
package app.taskqueue;

import android.content.Context;

import androidx.work.impl.WorkDatabase;

import java.util.List;

import handler.HandlerHolder;
import settings.TaskSettings;
import work.core.TaskTracker;

public final class TaskQueueContext {
    public final Context appContext;
    public final HandlerHolder dispatcher;
    public final TaskSettings settings;
    public final TaskTracker tracker;
    public final WorkDatabase database;
    public final String workName;
    public List pendingTasks;
    public HandlerHolder lock = new HandlerHolder();

    public TaskQueueContext(Context context, TaskTracker taskTracker, HandlerHolder handlerHolder, TaskSettings taskSettings, WorkDatabase workDatabase, String workName) {
        // Keeps the application context rather than the passed context, so a shorter-lived context
        // is not retained.
        appContext = context.getApplicationContext();
        dispatcher = handlerHolder;
        settings = taskSettings;
        tracker = taskTracker;
        database = workDatabase;
        this.workName = workName;
    }
}
