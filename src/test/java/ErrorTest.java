/*
 * Renames the sprite sheet on the class path so loading fails, starts the MIDlet and waits for the
 * error screen (state[5] 1). It expects the drawn rows, joined, to give the canvas's message, in
 * more than one row of at most 16 characters. The finally block restores the file for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class ErrorTest {
	@Test
	public void aMissingSpriteSheetShowsTheErrorInRowsOf16() throws Exception {
		File sheet=new File(Galaxian.class.getResource("/img/galaxian.png").toURI());
		File hidden=new File(sheet.getPath()+".hidden");
		assertTrue(sheet.renameTo(hidden));
		try {
			Galaxian.GameCanvas c=Phone.launch();
			Phone.await("the error screen",() -> c.state[5]==1);
			List<String> rows=Phone.texts(c);
			assertEquals(c.message,String.join("",rows));
			assertTrue(rows.size()>1);
			for(String row:rows) assertTrue(row,row.length()<=16);
		}
		finally {
			hidden.renameTo(sheet);
		}
	}
}
