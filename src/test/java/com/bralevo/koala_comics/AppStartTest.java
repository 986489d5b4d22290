/*
 * Runs AppStart.Launch and asserts that its first failure is a SecurityException with the guard's
 * exact message about the missing signing certificate.
 */
package com.bralevo.koala_comics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class AppStartTest
{
  @Test
  public void startIsRefusedWithTheGuardReport()
  {
    Throwable refusal = JUnitCore.runClasses(AppStart.Launch.class).getFailures().get(0).getException();
    assertEquals(SecurityException.class, refusal.getClass());
    assertEquals("Invalid application signature: no signing certificate found", refusal.getMessage());
  }
}
