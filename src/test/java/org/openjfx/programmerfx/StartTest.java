package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/**
 * The start: the real views load with their real controllers as MainWindow joins them.
 */
class StartTest {

	@Test
	void mainWindowShowsTreeTabsAndStatusBar() throws Exception {
		Harness.start();
		// Lookups in the scene run on the FX thread; the null return fits fx's value form.
		Harness.fx(() -> {
			assertNotNull(Harness.tree().getRoot());
			assertNotNull(Harness.folder());
			assertNotNull(Harness.find(Harness.stage.getScene().getRoot(), "statustext"));
			assertEquals("LoDi-ProgrammerFX", Harness.stage.getTitle());
			return null;
		});
	}
}
