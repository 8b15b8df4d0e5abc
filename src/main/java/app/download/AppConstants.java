/*
 * Keeps a single CoroutineBody instance, created once when the class loads and shared through
 * downloadSessions.
 */
package app.download;

import coroutine.CoroutineBody;

public abstract class AppConstants {
   
   public static final CoroutineBody downloadSessions = new CoroutineBody(25);
}
