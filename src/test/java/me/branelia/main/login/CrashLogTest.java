/*
 * Checks crash reporting end to end: an exception given to the default uncaught-exception handler
 * is written to the log file, the next launch posts that log to the Backend and leaves the file
 * empty, and a later launch posts nothing more.
 */
package me.branelia.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.Backend;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.main.login.activity.TBLaunchActivity;
import me.branelia.util.TBFileNameUtil;

@RunWith(TBRunner.class)
public class CrashLogTest {
	@Before
	public void setUp() {
		Screens.fresh();
	}

	@Test
	public void crashIsLoggedThenPostedOnceByTheNextStart() throws Exception {
		// Calls the installed default handler directly instead of throwing, so the exception never
		// really escapes this thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(new String(Files.readAllBytes(Paths.get(TBFileNameUtil.getLogFile()))).contains("boom"));

		Robolectric.buildActivity(TBLaunchActivity.class).setup();
		// The file must still exist but be empty; logLength gives -1 when the size cannot be read,
		// so a vanished file never satisfies the wait.
		assertTrue(Screens.waitFor(() -> Files.exists(Paths.get(TBFileNameUtil.getLogFile())) && logLength() == 0, 10000));
		assertEquals(1, Backend.crashLogs().size());
		assertTrue(Backend.crashLogs().get(0).contains("boom"));

		Robolectric.buildActivity(TBLaunchActivity.class).setup();
		// Idles a full second on a condition that is never true, giving any second post time to
		// arrive before the count is checked again.
		Screens.waitFor(() -> false, 1000);
		assertEquals(1, Backend.crashLogs().size());
	}

	private static long logLength() {
		try {
			return Files.size(Paths.get(TBFileNameUtil.getLogFile()));
		} catch (java.io.IOException e) {
			return -1;
		}
	}
}
