import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless host (in-memory record store) and drives it as the
 * host does: keys through the display, what the stand-ins print read from standard output.
 */
final class Phone {
	static final int SOFT1=-6, SOFT2=-7, UP=-1, DOWN=-2, RIGHT=-4, FIRE=-5;
	static final StringBuffer printed=new StringBuffer();
	static Galaxian midlet;

	/** Starts the MIDlet as the host does and returns its canvas once it exists. */
	static Galaxian.GameCanvas launch() {
		final PrintStream out=System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				printed.append((char)b);
			}
		},true));
		Headless.main(new String[] {"--appclassloader","system","Galaxian"});
		midlet=(Galaxian)MIDletBridge.getCurrentMIDlet();
		await("the canvas",() -> Galaxian.canvas!=null);
		return Galaxian.canvas;
	}

	/** Starts the MIDlet and waits for the title wait screen. */
	static Galaxian.GameCanvas start() {
		Galaxian.GameCanvas c=launch();
		await("the title",() -> c.state[0]==2&&c.state[5]==10);
		return c;
	}

	/** Starts a game from the title with the left soft key and waits for play. */
	static void play(Galaxian.GameCanvas c) {
		await("the title's 1 s",() -> c.scoreTimeout);
		tap(SOFT1);
		await("play",() -> c.state[0]==6);
	}

	static void await(String what,BooleanSupplier condition) {
		long end=System.currentTimeMillis()+60000;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis()>end) fail("timed out waiting for "+what);
			try {
				Thread.sleep(2);
			}
			catch(InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static void tap(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
	}

	static int count(String line) {
		String s=printed.toString();
		int n=0;
		for(int i=s.indexOf(line);i>=0;i=s.indexOf(line,i+1)) n++;
		return n;
	}

	/** Paints a frame as the host does and returns the text it draws. */
	static List<String> texts(Galaxian.GameCanvas c) {
		final List<String> drawn=new ArrayList<String>();
		J2SEMutableImage screen=new J2SEMutableImage(c.getWidth(),c.getHeight());
		Graphics2D g=(Graphics2D)screen.getImage().getGraphics();
		g.setClip(0,0,c.getWidth(),c.getHeight());
		c.paint(new J2SEDisplayGraphics(g,screen) {
			public void drawString(String s,int x,int y,int anchor) {
				drawn.add(s);
				super.drawString(s,x,y,anchor);
			}
		});
		return drawn;
	}

	/** Fires the ship's shot onto an enemy on the screen, so the next tick hits it; -1 if none. */
	static int shoot(Galaxian.GameCanvas c) {
		synchronized(c) {
			for(int i=0;(i<3)&&(c.state[56]==0);i++) {
				if((c.enemyState[i]!=0)&&(c.enemyState[i]!=7)&&(c.enemyY[i]>=0)) {
					c.state[56]=1;
					c.state[54]=c.enemyX[i]+8*16;
					c.state[55]=c.enemyY[i]+8*16+100;
					return i;
				}
			}
			return -1;
		}
	}

	static int shootOne(Galaxian.GameCanvas c) {
		int[] target={-1};
		await("an enemy to shoot",() -> (target[0]=shoot(c))>=0);
		return target[0];
	}

	/** Shoots enemies until the round's quota is down and the next round's number shows. */
	static void clearRound(Galaxian.GameCanvas c) {
		await("play",() -> c.state[0]==6);
		int round=c.state[1];
		await("round "+round+" cleared",() -> {
			shoot(c);
			return c.state[0]==5;
		});
		await("round "+(round+1),() -> c.state[1]==round+1);
	}

	/** Takes every enemy and bomb out of play and waits for the ship. */
	static void emptySky(Galaxian.GameCanvas c) {
		synchronized(c) {
			for(int i=0;i<3;i++) c.enemyState[i]=0;
			for(int i=0;i<9;i++) c.slotOwner[i]=c.bombs[i<<2]=0;
		}
		await("the ship",() -> c.state[51]==1);
	}

	/** Drops a bomb onto the ship, so the next tick hits it. */
	static void bomb(Galaxian.GameCanvas c) {
		synchronized(c) {
			c.bombs[0]=1;
			c.bombs[1]=c.state[49]+8*16;
			c.bombs[2]=c.state[50]+6+8*16-50;
			c.bombs[3]=0;
		}
	}

	static Object call(Galaxian.GameCanvas c,String name,Object... args) throws Exception {
		for(Method m:Galaxian.GameCanvas.class.getDeclaredMethods()) {
			if(m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(c,args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
