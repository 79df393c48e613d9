import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
	@Test
	public void destroyAppEndsTheLoopAndTheMidletTellsTheHost() throws Exception {
		Phone.start();
		MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
		Phone.await("the host's launcher, shown on notifyDestroyed",() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		Phone.await("the game loop's end",() -> {
			for(StackTraceElement[] stack:Thread.getAllStackTraces().values()) {
				for(StackTraceElement frame:stack) {
					if(frame.getClassName().equals("Galaxian$GameCanvas")&&frame.getMethodName().equals("run")) return false;
				}
			}
			return true;
		});
	}
}
