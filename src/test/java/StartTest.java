/*
 * Runs one emulator start, then checks the resulting start screen value and the game canvas size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTheMainMenuOnAFullCanvas() throws Exception {
		// Start runs first, so the static state checked below reflects it.
		Emulator.start();
		assertEquals(-3, Emulator.startScreen);
		assertNotNull(GameCanvas.instance);
		assertEquals(176, GameCanvas.instance.getWidth());
		assertEquals(220, GameCanvas.instance.getHeight());
	}
}
