/*
 * Checks game rules on extra canvases built from the running MIDlet but run by no thread. Each
 * test sets the fields it needs and calls the method directly, private ones by reflection through
 * Phone.call. The rules covered are enemy scores, extra lives, sound priority, help-text wrapping
 * and the record store layout. The canvas started in the BeforeClass method lends its sounds and
 * expiry time and ensures the store exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, on canvases of the running MIDlet that no thread runs. */
public class RulesTest {
	static Galaxian.GameCanvas running;

	@BeforeClass
	public static void start() {
		running=Phone.start();
	}

	/**
	 * Sets enemy slot 0 and clears state[15], so any value in it afterwards comes from this
	 * scoreEnemy call.
	 */
	static int score(Galaxian.GameCanvas c,int type,int place,int escorts,int kills) throws Exception {
		c.enemyType[0]=type;
		c.enemyState[0]=place;
		c.enemyEscorts[0]=escorts;
		c.enemyKills[0]=kills;
		c.state[15]=0;
		return (Integer)Phone.call(c,"scoreEnemy",0);
	}

	@Test
	public void scoreEnemyPaysByTypePlaceAndBossEscorts() throws Exception {
		Galaxian.GameCanvas c=Phone.midlet.new GameCanvas();
		// In state 2 a type t enemy pays (t+3)*10, i.e. 30, 40, 50, 60; in state 3, types 0 to 2
		// pay double: 60, 80, 100.
		for(int type=0;type<4;type++) assertEquals((type+3)*10,score(c,type,2,0,0));
		for(int type=0;type<3;type++) assertEquals((type+3)*20,score(c,type,3,0,0));
		// Scoring leaves the enemy in state 7, the hit state PlayTest waits for.
		assertEquals(7,c.enemyState[0]);
		// A boss out of formation: alone, one escort, two, both escorts shot first.
		int[][] boss={{0,0,150,62},{1,0,200,63},{2,1,300,64},{2,2,800,65}};
		for(int[] b:boss) {
			assertEquals(b[2],score(c,3,5,b[0],b[1]));
			assertEquals(b[3],c.state[15]);
			assertEquals(120,c.state[9]);
		}
		// A linked escort's death counts for its boss.
		c.enemyLinked[1]=1;
		c.enemyLeader[1]=0;
		c.enemyKills[0]=0;
		Phone.call(c,"scoreEnemy",1);
		assertEquals(1,c.enemyKills[0]);
	}

	@Test
	public void anExtraLifeComesAt2000AndEvery5000() throws Exception {
		Galaxian.GameCanvas c=Phone.midlet.new GameCanvas();
		// score before a 30-point hit, extra-life block, lives gained
		int[][] cases={{1990,0,1},{2000,0,0},{4990,0,1},{4990,1,0}};
		for(int[] k:cases) {
			c.state[3]=k[0];
			c.state[47]=k[1];
			c.state[2]=2;
			c.enemyType[0]=0;
			c.enemyState[0]=2;
			// The shot is placed where Phone.shoot puts it, so this updateEnemies call scores the
			// hit.
			c.enemyY[0]=17*16;
			c.state[56]=1;
			c.state[54]=c.enemyX[0]+8*16;
			c.state[55]=c.enemyY[0]+8*16+100;
			Phone.call(c,"updateEnemies");
			assertEquals(k[0]+30,c.state[3]);
			assertEquals("lives after "+k[0],2+k[2],c.state[2]);
			assertEquals(0,c.state[47]);
		}
	}

	@Test
	public void theHighestPrioritySoundWins() {
		Galaxian.GameCanvas c=Phone.midlet.new GameCanvas();
		// Borrows the running canvas's loaded sounds so the pending sound can be played.
		c.soundData=running.soundData;
		c.soundLoaded=running.soundLoaded;
		c.state[27]=1;
		int plays=Phone.count("Sound.play");
		// Requests of one frame: the jingle outranks the hits; a later equal one replaces.
		c.requestSound(1);
		c.requestSound(0);
		c.requestSound(2);
		assertEquals(0,c.pendingSound);
		c.pendingSound=3;
		c.requestSound(1);
		c.requestSound(2);
		assertEquals(2,c.pendingSound);
		c.requestSound(0);
		Phone.texts(c);
		assertEquals(plays+1,Phone.count("Sound.play"));
		assertEquals(0,c.soundIndex);
		// A playing jingle is not cut by a hit; a hit is cut by a hit.
		c.playSound(1);
		assertEquals(0,c.soundIndex);
		c.soundIndex=3;
		c.playSound(1);
		c.playSound(2);
		assertEquals(2,c.soundIndex);
		assertEquals(plays+3,Phone.count("Sound.play"));
	}

	@Test
	public void helpTextWrapsToTheScreenKeepingCentreAndIndent() {
		Galaxian.GameCanvas c=Phone.midlet.new GameCanvas();
		List<String> lines=Arrays.asList(c.helpLines);
		for(String line:lines) {
			String text=line.startsWith("%CENTER%")?line.substring(8):line;
			// A line either has no inner space, so it can't wrap, or fits the width less 4. No %
			// may remain once a leading %CENTER% is removed.
			assertTrue(line,(text.trim().indexOf(' ')<0)||(c.font.stringWidth(text)<=c.getWidth()-4));
			assertFalse(line,text.contains("%"));
		}
		assertTrue(lines.contains("%CENTER%-- RESUMEN --"));
		assertTrue(lines.contains("  Rojo...50 ó 100")&&lines.contains("        200, 300, 800"));
		assertEquals("¡Destruya la flota enemiga mientras elude sus ataques basados en giros y vueltas!",joined(lines,"¡Destruya",""));
		assertEquals("    pulse la tecla de función izquierda.",joined(lines,"    pulse la tecla de","    "));
		// E.g. 60 lines on a 208-pixel screen, 15 pixels a line: 208/15 = 13 lines fit, so the
		// scroll limit is 47.
		assertEquals(lines.size()-c.getHeight()/15,c.maxHelpScroll);
	}

	/** Joins a line's wrapped pieces, up to the next blank line; each continuation keeps the indent. */
	static String joined(List<String> lines,String start,String indent) {
		// Finds the first line that starts with start, then appends each following line until a
		// blank one, dropping the indent and joining with a space. The result must not already be
		// a line, which proves it was wrapped.
		int i=0;
		while(!lines.get(i).startsWith(start)) i++;
		String line=lines.get(i);
		while(!lines.get(++i).isEmpty()) {
			assertTrue(lines.get(i),lines.get(i).startsWith(indent));
			line+=" "+lines.get(i).substring(indent.length());
		}
		assertFalse("not wrapped: "+line,lines.contains(line));
		return line;
	}

	@Test
	public void theStoreHoldsFourRecordsAndStartsOverOnAnotherCount() throws Exception {
		RecordStore store=RecordStore.openRecordStore("Galaxian",false);
		// The four records are 1, 4, 4 and 8 bytes; the last holds the expiry ExpiryTest writes.
		assertEquals(4,store.getNumRecords());
		int[] sizes={1,4,4,8};
		for(int i=0;i<4;i++) assertEquals(sizes[i],store.getRecordSize(i+1));
		// 1234 in record 2 and 120 in record 3 are expected back as the high score (state[32]) and
		// the last score (state[59]).
		store.setRecord(2,new byte[] {0,0,4,(byte)210},0,4);
		store.setRecord(3,new byte[] {0,0,0,120},0,4);
		store.closeRecordStore();
		Galaxian.GameCanvas kept=Phone.midlet.new GameCanvas();
		assertEquals(1234,kept.state[32]);
		assertEquals(120,kept.state[59]);
		assertEquals(running.expiryTime,kept.expiryTime);
		store=RecordStore.openRecordStore("Galaxian",false);
		// A fifth record is expected to make the next canvas start over: zero scores, a later
		// expiry and four records again.
		store.addRecord(new byte[1],0,1);
		store.closeRecordStore();
		Galaxian.GameCanvas fresh=Phone.midlet.new GameCanvas();
		assertEquals(0,fresh.state[32]);
		assertEquals(0,fresh.state[59]);
		assertTrue(fresh.expiryTime>running.expiryTime);
		store=RecordStore.openRecordStore("Galaxian",false);
		assertEquals(4,store.getNumRecords());
		store.closeRecordStore();
	}
}
