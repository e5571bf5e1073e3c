/*
 * Checks that ShellInterface reports commands by exit code: the uid test passes and false fails;
 * it needs a working su on the host.
 */
package com.cylavia.uninstall;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellInterfaceTest {

	@Test
	public void runsCommandsThroughRootShellByExitCode() {
		assertTrue(ShellInterface.canSu());
		assertTrue(ShellInterface.runCommand("test \"$(id -u)\" -ge 0"));
		assertFalse(ShellInterface.runCommand("false"));
	}
}
