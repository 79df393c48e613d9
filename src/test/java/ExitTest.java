import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
	@Test
	public void destroyAppEndsTheLoopAndTheMidletTellsTheHost() throws Exception {
		Phone.start();
		MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
		// The host stops the display on destroy and interrupts a MIDlet thread that is still
		// waiting, e.g. on a repaint that will never come. Under the system class loader the
		// game's thread is a plain Thread that the host doesn't track, so the test interrupts it.
		Phone.await("the host's launcher, shown on notifyDestroyed",() -> {
			Thread loop=gameLoop();
			if((loop!=null)&&(loop.getState()==Thread.State.WAITING)) loop.interrupt();
			return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
		});
		Phone.await("the game loop's end",() -> gameLoop()==null);
	}

	static Thread gameLoop() {
		for(Map.Entry<Thread,StackTraceElement[]> thread:Thread.getAllStackTraces().entrySet()) {
			for(StackTraceElement frame:thread.getValue()) {
				if(frame.getClassName().equals("Galaxian$GameCanvas")&&frame.getMethodName().equals("run")) return thread.getKey();
			}
		}
		return null;
	}
}
