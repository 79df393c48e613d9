/*
 * Plays one game on a shared canvas, in name order: start from the title, shoot enemies with sound
 * on and then off, move and fire the ship, and pause three ways. Each step picks up the game where
 * the previous one left it, so a step can't run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static Galaxian.GameCanvas c;

	@Test
	public void step1_leftSoftKeyStartsAGame() {
		c=Phone.start();
		synchronized(c) {
			// The early soft key is tried only if the title's 1 s hasn't passed yet, inside the
			// canvas's lock. It must leave state[0] at 2.
			if(!c.scoreTimeout) {
				c.keyPressed(Phone.SOFT1);
				assertEquals("refused before the title has shown for 1 s",2,c.state[0]);
			}
		}
		Phone.await("the title's 1 s",() -> c.scoreTimeout);
		Phone.tap(Phone.SOFT1);
		// The first Sound.play the stub prints, with soundIndex at 0, is taken as the start
		// jingle.
		Phone.await("the start jingle",() -> Phone.count("Sound.play")==1&&c.soundIndex==0);
		Phone.await("enemies flying in",() -> c.enemyState[0]==1&&c.enemyY[0]>=0);
		Phone.await("the ship placed",() -> c.state[0]==8);
		assertEquals(1,c.state[51]);
		assertEquals(2,c.state[2]);
		assertTrue(Phone.texts(c).contains("ROUND 1"));
		Phone.await("play",() -> c.state[0]==6);
	}

	@Test
	public void step2_hitsExplodeScoreAndSoundUnlessSoundIsOff() {
		// soundIndex 3 is the value RulesTest sets to let a hit play, so the hit sound below isn't
		// held back by the jingle.
		Phone.await("the jingle's end",() -> c.soundIndex==3);
		int score=c.state[3];
		int i=Phone.shootOne(c);
		// A hit shows as state 7 for that enemy and a higher score.
		Phone.await("the hit",() -> c.enemyState[i]==7&&c.state[3]>score);
		Phone.await("the hit sound",() -> Phone.count("Sound.play")==2);
		int stops=Phone.count("Sound.stop");
		Phone.tap(Canvas.KEY_STAR);
		Phone.await("sound off",() -> c.state[27]==0&&Phone.count("Sound.stop")>stops);
		int hits=c.state[30];
		Phone.shootOne(c);
		// state[30] counts hits; RoundsTest expects 5 after round 1's quota of 5.
		Phone.await("a silent hit",() -> c.state[30]>hits);
		// Painting a frame plays any pending sound, as RulesTest shows, so the count must still be
		// 2 while sound is off.
		Phone.texts(c);
		assertEquals(2,Phone.count("Sound.play"));
		Phone.tap(Canvas.KEY_STAR);
		Phone.await("sound on",() -> c.state[27]==1);
	}

	@Test
	public void step3_shipMovesStopsStaysOnScreenAndFiresOneShot() {
		// Clears the sky so no enemy or bomb can kill the ship during the moves.
		Phone.emptySky(c);
		int x=c.state[49];
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.await("moving right",() -> c.state[49]>x);
		Phone.display().keyReleased(Phone.RIGHT);
		Phone.await("stopped",() -> c.moveRight==0);
		int stopped=c.state[49];
		// A paint must not move a ship that has stopped.
		Phone.texts(c);
		assertEquals(stopped,c.state[49]);
		Phone.display().keyPressed(Canvas.KEY_NUM4);
		// Holding 4 moves the ship left until x reaches 0, and the paint after shows it goes no
		// further.
		Phone.await("the left edge",() -> c.state[49]==0);
		Phone.texts(c);
		assertEquals(0,c.state[49]);
		Phone.display().keyReleased(Canvas.KEY_NUM4);
		Phone.tap(Phone.FIRE);
		// A shot is out (state[56] 1) once its y (state[55]) is more than 4*16 above the ship's y
		// (state[50]).
		Phone.await("a shot",() -> c.state[56]==1&&c.state[55]<c.state[50]-4*16);
		synchronized(c) {
			// Inside the lock, a second fire key (0) with a shot already out must queue nothing.
			c.keyPressed(Canvas.KEY_NUM0);
			assertEquals("one shot at a time",0,c.commandQueue[0]);
		}
		Phone.await("the shot's end",() -> c.state[56]==0);
	}

	@Test
	public void step4_pauseByKeyHostAndHiddenCanvas() {
		Phone.tap(Phone.SOFT1);
		Phone.await("paused",() -> c.state[33]==1);
		int sway=c.state[22];
		List<String> texts=Phone.texts(c);
		// While paused, the soft-key labels read Pausa and Reanud and the sway (state[22]) stays
		// fixed.
		assertTrue(texts.contains("Pausa")&&texts.contains("Reanud"));
		assertEquals(sway,c.state[22]);
		Phone.tap(Phone.SOFT1);
		Phone.await("resumed",() -> c.state[33]==0);
		assertFalse(Phone.texts(c).contains("Reanud"));
		// The host's pauseApp sets state[33] at once, so it is checked without a wait.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertEquals(1,c.state[33]);
		Phone.tap(Phone.SOFT1);
		Phone.await("resumed",() -> c.state[33]==0);
		// Showing a Form hides the canvas; the game is expected to pause itself.
		Phone.display().setCurrent(new javax.microedition.lcdui.Form("hidden"));
		Phone.await("paused while hidden",() -> c.state[33]==1);
		Phone.display().setCurrent(c);
		// Waits until the canvas is shown again so the resume tap reaches it.
		Phone.await("shown",() -> c.isShown());
		Phone.tap(Phone.SOFT1);
		Phone.await("resumed",() -> c.state[33]==0);
	}
}
