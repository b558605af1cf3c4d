/*
 * Runs a task on the JavaFX application thread and blocks the caller until it ends, rethrowing any
 * failure wrapped in InvocationTargetException.
 */
package net.milenix.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Utilities for doing JavaFX stuff.
 *
 */
public class FXPlatform {

  public static void invokeAndWait(final Task task) throws InvocationTargetException, InterruptedException {
    final CountDownLatch latch = new CountDownLatch(1);

    TaskWrapper tw = new TaskWrapper() {
      public void run() {
        try {
          task.call();
        } catch (Throwable t) {
          this.throwable = t;
          return;
        } finally {
          // Counting down in finally releases the waiting caller on failure too; calling from the
          // FX thread itself would wait forever.
          latch.countDown();
        }
      }
    };

    Platform.runLater(tw);
    latch.await();
    if (tw.throwable != null) {
      throw new InvocationTargetException(tw.throwable);
    }
  }
  
  private static abstract class TaskWrapper implements Runnable {
    Throwable throwable;
  }

}
