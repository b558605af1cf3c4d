/*
 * A no-argument unit of work that may throw any Exception.
 */
package net.milenix.util;

public interface Task {
  
  public void call() throws Exception;
  
}
