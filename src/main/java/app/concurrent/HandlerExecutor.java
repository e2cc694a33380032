/*
 * Adapts an Android Handler to Executor, so each submitted task is posted to that handler's queue
 * and runs on its looper thread.
 */
package app.concurrent;

import android.os.Handler;

import app.handler.HandlerHolder;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

  public final HandlerHolder handlerHolder;

  public HandlerExecutor(HandlerHolder handlerHolder) {
    this.handlerHolder = handlerHolder;
  }

  @Override
  public final void execute(Runnable runnable) {
    ((Handler) this.handlerHolder.handler).post(runnable);
  }

}
