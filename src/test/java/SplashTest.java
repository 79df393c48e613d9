/*
 * Runs a second canvas on its own thread without showing it, and waits for its splash (state[5] 2)
 * with the sprite sheet loaded. Tests call its key handlers directly: holding # adds the version
 * to the painted text only while the key is held. * and the right soft key leave sound on
 * (state[27] 1) and the splash in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplashTest {
	static Galaxian.GameCanvas splash;

	/** A second canvas, run by its own thread but never shown, stays on its splash until painted. */
	@BeforeClass
	public static void startASecondCanvas() {
		Phone.start();
		splash=Phone.midlet.new GameCanvas();
		new Thread(splash).start();
		Phone.await("the splash",() -> splash.state[5]==2&&splash.spriteSheet!=null);
	}

	@Test
	public void holdingPoundShowsTheVersion() {
		splash.keyPressed(Canvas.KEY_POUND);
		assertTrue(Phone.texts(splash).contains("1.0.7"));
		splash.keyReleased(Canvas.KEY_POUND);
		assertFalse(Phone.texts(splash).contains("1.0.7"));
	}

	@Test
	public void loadingRefusesSoundAndHelp() {
		splash.keyPressed(Canvas.KEY_STAR);
		splash.keyPressed(Phone.SOFT2);
		assertEquals(1,splash.state[27]);
		assertEquals(2,splash.state[5]);
	}
}
