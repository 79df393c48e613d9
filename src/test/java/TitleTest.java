/*
 * Uses one canvas on the title for three checks. * toggles sound and its label, digit keys choose
 * one start round at a time, and the right soft key opens help, which scrolls a line at a time
 * between 0 and maxHelpScroll and returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
	static Galaxian.GameCanvas c;

	@BeforeClass
	public static void start() {
		c=Phone.start();
	}

	@Test
	public void starTogglesTheSound() {
		Phone.tap(Canvas.KEY_STAR);
		Phone.await("sound off",() -> c.state[27]==0);
		assertTrue(Phone.texts(c).contains("[*]SOUND (OFF)"));
		Phone.tap(Canvas.KEY_STAR);
		Phone.await("sound on",() -> c.state[27]==1);
		assertTrue(Phone.texts(c).contains("[*]SOUND (ON)"));
	}

	@Test
	public void digitsChooseOneStartRound() {
		// 1 picks round 11, then 3 switches to round 31 and clears 11, and 3 again clears 31.
		Phone.tap(Canvas.KEY_NUM1);
		Phone.await("round 11",() -> c.stage11Flag==1);
		assertTrue(Phone.texts(c).contains("ROUND11"));
		Phone.tap(Canvas.KEY_NUM3);
		Phone.await("round 31",() -> c.stage31Flag==1&&c.stage11Flag==0);
		assertTrue(Phone.texts(c).contains("ROUND31"));
		Phone.tap(Canvas.KEY_NUM3);
		Phone.await("no round",() -> c.stage31Flag==0);
		assertFalse(Phone.texts(c).contains("ROUND31"));
	}

	@Test
	public void helpScrollsBetweenItsEndsAndGoesBack() {
		Phone.tap(Phone.SOFT2);
		Phone.await("help",() -> c.state[5]==5);
		List<String> texts=Phone.texts(c);
		assertTrue(texts.contains("Cómo jugar")&&texts.contains("Menú"));
		// Held keys repeat, a line a frame, until the last line is on the screen.
		Phone.display().keyPressed(Phone.DOWN);
		for(int line=1;line<=c.maxHelpScroll;line++) {
			final int next=line;
			Phone.await("a line down",() -> c.state[58]==next);
			Phone.display().keyRepeated(Phone.DOWN);
		}
		Phone.display().keyReleased(Phone.DOWN);
		// A repeat called after the last line leaves the scroll at maxHelpScroll, and the last
		// help line is then the third string from the end of the paint.
		c.keyRepeated(Phone.DOWN);
		texts=Phone.texts(c);
		assertEquals(c.maxHelpScroll,c.state[58]);
		assertEquals(c.helpLines[c.helpLines.length-1],texts.get(texts.size()-3));
		while(c.state[58]>0) {
			int line=c.state[58];
			Phone.tap(Phone.UP);
			Phone.await("a line up",() -> c.state[58]==line-1);
		}
		c.keyPressed(Phone.UP);
		Phone.texts(c);
		assertEquals(0,c.state[58]);
		Phone.tap(Phone.SOFT2);
		Phone.await("the title",() -> c.state[5]==10);
	}
}
