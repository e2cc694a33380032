/*
 * Sets up a component class once per instance, under a lock shared by all instances, handling its
 * dependencies first and recording each result in initialized. A set passed down the recursion
 * holds the classes still being set up, so meeting one of them again means a cycle. Here the
 * component's work is to set up WorkManagerImpl with a TaskTracker and store the WorkManagerImpl
 * instance as the result.
 */
package startup;

import android.content.Context;
import android.os.Trace;

import androidx.fragment.app.InitializationException;
import androidx.work.WorkManagerInitializer;

import runtime.ReflectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.taskqueue.WorkManagerImpl;
import work.core.Logger2;
import work.core.TaskTracker;

public final class StartupInitializer {
  public static volatile StartupInitializer instance;
  public static final Object lock = new Object();
  public final Context context;
  public final HashSet components;
  /**
   * Maps each finished component class to its result. Once a class is a key here, later calls skip
   * it.
   */
  public final HashMap initialized;

  public StartupInitializer(Context context) {
    this.context = context.getApplicationContext();
    this.components = new HashSet<>();
    this.initialized = new HashMap<>();
  }

  /**
   * hashSet holds the classes on the current recursion path. A class is added before its
   * dependencies run and removed only after its result is stored.
   */
  public final void initializeComponent(Class cls, HashSet hashSet) {
    synchronized (lock) {
      boolean traceEnabled = ReflectionUtils.isTraceEnabled();
      try {
        if (traceEnabled) {
          String simpleName = cls.getSimpleName();
          Trace.beginSection(simpleName);
        }
        if (hashSet.contains(cls)) {
          throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
        }
        if (!this.initialized.containsKey(cls)) {
          hashSet.add(cls);
          try {
            // The class needs an accessible no-argument constructor and must be castable to
            // ComponentInitializer and WorkManagerInitializer; otherwise the failure is wrapped
            // below.
            ComponentInitializer initializer = (ComponentInitializer) cls.getDeclaredConstructor().newInstance();
            ((WorkManagerInitializer) initializer).getClass();
            List<Class> list = Collections.emptyList();

            for (Class dependency : list) {
              if (!this.initialized.containsKey(dependency)) {
                initializeComponent(dependency, hashSet);
              }
            }
            // Sets up WorkManager with the default configuration
            Logger2.get().log(WorkManagerInitializer.TAG, "Initializing WorkManager with default configuration.", new Throwable[0]);
            WorkManagerImpl.initialize(this.context, new TaskTracker(new Logger2()));
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(this.context);
            hashSet.remove(cls);
            this.initialized.put(cls, workManager);
          } catch (Throwable throwable) {
            // Any failure inside this block surfaces as InitializationException, including a cycle
            // found while handling a dependency.
            throw new InitializationException(1, throwable);
          }
        } else {
          this.initialized.get(cls);
        }
      } finally {
        Trace.endSection();
      }
    }
  }
}
