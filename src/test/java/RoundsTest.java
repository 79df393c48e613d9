/*
 * Clears rounds on one canvas by shooting until each quota is met, in name order. It checks quotas
 * of 5 and then 10, and that round 10 is special (state[44] 1) with 9 to shoot, sending a boss and
 * two escorts whose types sum to 7. Then, while paused, it sets round numbers by hand and checks
 * the formation row (state[42]), special round and quota read for each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundsTest {
	static Galaxian.GameCanvas c;

	@Test
	public void step1_clearingTheQuotaStartsTheNextRound() {
		c=Phone.start();
		Phone.play(c);
		assertEquals(5,c.state[39]);
		Phone.clearRound(c);
		assertEquals(5,c.state[30]);
		assertTrue(Phone.texts(c).contains("ROUND 2"));
		Phone.await("round 2",() -> c.state[0]==6);
		assertEquals(10,c.state[39]);
	}

	@Test
	public void step2_roundTenSendsBossGroups() {
		while(c.state[1]<10) Phone.clearRound(c);
		Phone.await("round 10",() -> c.state[0]==6);
		assertEquals(1,c.state[44]);
		assertEquals(9,c.state[39]);
		Phone.await("a boss with two escorts",() -> (c.enemyType[0]+c.enemyType[1]+c.enemyType[2]==7)
			&&(c.enemyState[0]!=0)&&(c.enemyState[1]!=0)&&(c.enemyState[2]!=0));
	}

	@Test
	public void step3_roundsPickTheirFormationRowAndQuota() {
		// Pausing stops play from changing the round while the test sets it.
		Phone.tap(Phone.SOFT1);
		Phone.await("paused",() -> c.state[33]==1);
		// round, formation row, special round, quota
		int[][] rounds={{20,19,2,12},{31,30,0,44},{32,31,3,12},{45,20,0,10}};
		for(int[] r:rounds) {
			c.state[1]=r[0];
			// state[46] equals the round once the canvas has read it; only then are the row,
			// special round and quota compared.
			Phone.await("round "+r[0]+" read",() -> c.state[46]==r[0]);
			assertEquals("row of round "+r[0],r[1],c.state[42]);
			assertEquals("special round "+r[0],r[2],c.state[44]);
			assertEquals("quota of round "+r[0],r[3],c.state[39]);
		}
	}
}
