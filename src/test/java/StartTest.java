/*
 * Starts the MIDlet and checks the title: a 224-pixel-wide sprite sheet, three loaded non-empty
 * sounds, and the sound, score and soft-key texts drawn by one paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startLoadsSoundsAndSheetThenShowsTheTitle() {
		Galaxian.GameCanvas c=Phone.start();
		assertEquals(224,c.spriteSheet.getWidth());
		for(int i=0;i<3;i++) assertTrue("sound "+i,c.soundLoaded[i]&&c.soundData[i].length>0);
		List<String> texts=Phone.texts(c);
		for(String s:new String[] {"[*]SOUND (ON)","LAST SCORE 0","HI SCORE 0","Jugar","Ayuda"}) {
			assertTrue(s+" in "+texts,texts.contains(s));
		}
	}
}
