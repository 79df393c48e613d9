/*
 * Checks enemy attacks and game over on one shared canvas, with the steps run in name order. Step
 * 1 picks round 11 on the title and waits for the formation's sway, a dive and a bomb. It then
 * kills the ship twice: once with a planted bomb, once by moving a formation enemy onto it. Step 2
 * goes on with the same game, bombing the ship until game over. It then checks that the score
 * reaches the canvas, the record store and a freshly built canvas, and that a lower game changes
 * only the last score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING makes step1 run before step2, which needs the canvas and the game that step1
 * left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttackTest {
	/**
	 * Set by step1 and read by both steps and by the static helpers.
	 */
	static Galaxian.GameCanvas c;

	@Test
	public void step1_enemiesSwayDiveBombAndKillTheShip() {
		c=Phone.start();
		Phone.tap(Canvas.KEY_NUM1);				// round 11 drops bombs
		Phone.await("round 11 chosen",() -> c.stage11Flag==1);
		Phone.play(c);
		assertEquals(11,c.state[1]);
		// A round-11 start is expected to hold 5000 points and 3 lives, one more than the 2 a
		// round-1 start has in PlayTest.
		assertEquals(5000,c.state[3]);
		assertEquals("one more life",3,c.state[2]);
		// Copied into a local so the lambda has an effectively final value to compare against.
		int sway=c.state[22];
		Phone.await("the formation's sway",() -> c.state[22]!=sway);
		// A dive counts when any of the three enemy slots is in a state from 3 to 6.
		Phone.await("a dive",() -> (c.enemyState[0]>=3&&c.enemyState[0]<=6)||(c.enemyState[1]>=3&&c.enemyState[1]<=6)||(c.enemyState[2]>=3&&c.enemyState[2]<=6));
		// Bomb records are four ints apart, so this sums the first int of each of the nine records
		// (indices 0 to 32), the same ones Phone.emptySky clears with i<<2.
		Phone.await("a bomb",() -> c.bombs[0]+c.bombs[4]+c.bombs[8]+c.bombs[12]+c.bombs[16]+c.bombs[20]+c.bombs[24]+c.bombs[28]+c.bombs[32]!=0);
		// Phone.bomb can always place a bomb, so this supplier always reports success.
		shipDiesBy(() -> {
			Phone.bomb(c);
			return true;
		});
		// Moves the first enemy in state 2 onto the ship's position (state[49], state[50]). It
		// returns false when no enemy is in that state, so shipDiesBy keeps polling.
		shipDiesBy(() -> {
			for(int i=0;i<3;i++) {
				if(c.enemyState[i]==2) {
					c.enemyX[i]=c.state[49];
					c.enemyY[i]=c.state[50];
					return true;
				}
			}
			return false;
		});
	}

	/** Places a bomb or an enemy on the active ship and sees it explode, vibrate and take a life. */
	static void shipDiesBy(BooleanSupplier place) {
		// An array lets the lambda store the counts it reads just before placing.
		int[] before={0,0};
		Phone.await("the ship to hit",() -> {
			// The counts are read and the placement is made in one block under the canvas's lock,
			// the lock Phone.bomb also takes.
			synchronized(c) {
				before[0]=c.state[2];
				before[1]=Phone.count("DeviceControl.startVibra");
				// The && means place runs only while state[51] is 1, the value Phone.emptySky
				// waits for as "the ship".
				return (c.state[51]==1)&&place.getAsBoolean();
			}
		});
		// Frame 61 marks the explosion's end. By then the test expects one life fewer and one more
		// vibration line printed by the DeviceControl stub.
		Phone.await("the explosion's last frame",() -> c.state[52]==61);
		assertEquals(before[0]-1,c.state[2]);
		assertEquals(before[1]+1,Phone.count("DeviceControl.startVibra"));
		// Waits for frame 54 again so the next death starts from the ship.
		Phone.await("the ship's frame",() -> c.state[52]==54);
	}

	@Test
	public void step2_gameOverSavesTheLastAndBeatenHighScore() throws Exception {
		int score=playToGameOver();
		// state[59] is checked as the last score and state[32] as the high score.
		assertEquals(score,c.state[59]);
		assertEquals(score,c.state[32]);
		List<String> texts=Phone.texts(c);
		assertTrue(texts.contains("LAST SCORE "+score)&&texts.contains("HI SCORE "+score));
		// Records 2 and 3 each hold a four-byte int, read by readInt.
		RecordStore store=RecordStore.openRecordStore("Galaxian",false);
		assertEquals(score,readInt(store.getRecord(2)));
		assertEquals(score,readInt(store.getRecord(3)));
		store.closeRecordStore();
		// A new canvas built from the same MIDlet is expected to load both scores back from the
		// store.
		Galaxian.GameCanvas restarted=Phone.midlet.new GameCanvas();
		assertEquals(score,restarted.state[59]);
		assertEquals(score,restarted.state[32]);
		// A lower score is the last one but leaves the high score.
		Phone.tap(Canvas.KEY_NUM1);
		// Tapping 1 a second time clears stage11Flag, so this game starts at round 1.
		Phone.await("round 1 chosen",() -> c.stage11Flag==0);
		Phone.play(c);
		int lower=playToGameOver();
		assertTrue(lower<score);
		assertEquals(lower,c.state[59]);
		assertEquals(score,c.state[32]);
	}

	/**
	 * Bombs the ship whenever it is in play. At state[0] 4 it presses the right soft key, which
	 * must leave state[5] at 10 rather than open help. It returns the score read at game over,
	 * before the wait for the title (state[0] 2).
	 */
	static int playToGameOver() {
		Phone.await("game over",() -> {
			synchronized(c) {
				if(c.state[51]==1) Phone.bomb(c);
				if(c.state[0]==4) c.keyPressed(Phone.SOFT2);
				return c.state[0]==4;
			}
		});
		assertEquals("help refused at game over",10,c.state[5]);
		int score=c.state[3];
		Phone.await("the title",() -> c.state[0]==2);
		return score;
	}

	static int readInt(byte[] b) {
		// Big-endian: {0,0,4,(byte)210} gives 4*256+210 = 1234. The &0xff keeps byte 210, stored
		// as -46, from sign-extending.
		return ((b[0]&0xff)<<24)|((b[1]&0xff)<<16)|((b[2]&0xff)<<8)|(b[3]&0xff);
	}
}
