/*
 * Writes an expiry time one day in the past into record 4, then starts the canvas again as
 * startApp does. It expects the expiry notice (state[5] 3) to stay through a run of keys, with
 * state[0] at 1 and every drawn row no wider than the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExpiryTest {
	@Test
	public void aStartPastTheStoredExpiryShowsTheNoticeAndNoKeyLeavesIt() throws Exception {
		Phone.start();
		long past=System.currentTimeMillis()-24L*60*60*1000;
		byte[] expiry=new byte[8];
		// The eight bytes are written most significant first, e.g. shift 56 for index 0, matching
		// the 8-byte fourth record that RulesTest checks.
		for(int i=0;i<8;i++) expiry[i]=(byte)(past>>((7-i)*8));
		RecordStore store=RecordStore.openRecordStore("Galaxian",false);
		store.setRecord(4,expiry,0,8);
		store.closeRecordStore();
		// A second start of the canvas, as startApp makes it.
		Galaxian.canvas=null;
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Galaxian.GameCanvas c=Galaxian.canvas;
		Phone.await("the expiry notice",() -> c.state[5]==3);
		int[] keys={Phone.SOFT1,Phone.SOFT2,Canvas.KEY_STAR,Canvas.KEY_NUM1,Phone.FIRE,Phone.SOFT1};
		for(int key:keys) Phone.tap(key);
		// state[37] advances once a frame; waiting for more than five frames gives the tapped keys
		// time to be handled before the checks.
		int frame=c.state[37];
		Phone.await("the keys handled",() -> c.state[37]>frame+5);
		assertEquals(3,c.state[5]);
		assertEquals(1,c.state[0]);
		List<String> rows=Phone.texts(c);
		assertTrue(rows.size()>1);
		for(String row:rows) assertTrue(row,c.font.stringWidth(row)<=c.getWidth());
	}
}
