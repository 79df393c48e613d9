/*
 * Runs a fixed-formation space shooter on a Nokia MIDP phone. The MIDlet shows one full-screen
 * canvas and starts a thread that loads three tone sounds and the sprite sheet, then repaints in a
 * loop. All game logic runs inside paint: it advances a phase machine kept in the shared state
 * array (phase in state[0], screen in state[5]) and, while play is live, calls updateEnemies twice
 * per frame. Key handlers only push movement and fire codes into small queues that paint drains
 * through processInput and processCommands, and sounds requested during a frame are played at its
 * end. Positions use four fractional bits, and scores and a trial expiry time persist in a
 * four-record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet lifecycle shell: it builds the canvas once, keeps it in a static field across restarts,
 * and stops the canvas thread through the running flag.
 */
public class Galaxian extends MIDlet {
	static GameCanvas canvas;
	/**
	 * Set by pauseApp and never cleared, so any startApp after a pause only re-shows the canvas
	 * and does not start a second game thread.
	 */
	private boolean paused = false;
	/**
	 * Read by the canvas loop in run; once false the loop ends and run calls notifyDestroyed.
	 */
	private boolean running = true;
	private boolean versionShown = false;
	public Galaxian() {
	}
	/**
	 * The first call creates the canvas; later calls reuse the same instance so game state
	 * survives.
	 */
	public void startApp() {
		if(canvas==null) {
			Display.getDisplay(this).setCurrent(canvas=new GameCanvas());
		}
		else {
			Display.getDisplay(this).setCurrent(canvas);
		}
		if(!paused) {
			Thread mainThread=new Thread(canvas);
			mainThread.start();
		}
	}

	/**
	 * Leaving the app marks the game as paused (state[33]=1) except on the title wait screen
	 * (state[0]==2), where there is nothing to pause.
	 */
	public void pauseApp() {
		paused = true;
		if(canvas.state[0]!=2) {
			canvas.state[33]=1;
		}
	}
	public void destroyApp(boolean unconditional) {
		running = false;
	}
	/**
	 * Game canvas and game thread in one: run drives repaints, paint advances and draws the frame,
	 * and the key callbacks feed queues that paint consumes.
	 */
	public class GameCanvas extends FullCanvas implements Runnable,SoundListener {

		Random random=new Random();

		String message;
		Image[] spriteImages=new Image[87];

		Image spriteSheet=null;

		Image backBuffer=null;

		/**
		 * Ring buffer of movement codes (1/2 press right/left, -1/-2 release). A zero entry marks
		 * a free slot, head and tail wrap with &0xf, and a write into a non-zero tail slot is
		 * dropped, so a full ring loses new keys.
		 */
		int [] inputQueue=new int[16];
		int inputHead=0;
		int inputTail=0;
		/**
		 * One-slot fire queue: queueCommand fills it and processCommands empties it into
		 * fireRequest.
		 */
		int [] commandQueue=new int [1];
		int commandHead=0;
		int commandTail=0;
		/**
		 * Cleared by keyReleased when the ship is already at a screen edge, and set again by
		 * processInput while a direction bit is held.
		 */
		boolean moving=true;
		/**
		 * The three live enemies are held in parallel arrays indexed 0..2. enemyState uses 0 idle,
		 * 1 entering, 2 in formation, 3 diving, 4 curve setup, 5 curve, 6 loop and 7 exploding.
		 */
		int [] enemyType=new int [3];
		int [] enemyState=new int [3];
		int [] enemySprite=new int [3];
		int [] enemyX=new int [3];
		int [] enemyY=new int [3];
		int [] enemyTimer=new int [3];
		int [] enemyDiveSpeed=new int [3];
		int [] enemyAccum=new int [3];
		int [] enemyBaseX=new int [3];
		int [] enemyDirection=new int [3];
		int [] enemyStep=new int [3];
		int [] enemySlot=new int [3];
		int [] enemyLinked=new int [3];
		int [] enemyLeader=new int [3];
		int [] enemyPrevState=new int [3];
		int [] enemyKills=new int [3];
		int [] enemyEscorts=new int [3];
		int [] enemyFlags=new int [3];
		int [] enemyBaseSprite=new int [3];
		/**
		 * Nine enemy bombs of four ints each: active flag, x, y and horizontal step, all in
		 * 1/16-pixel units; bomb k starts at index k<<2.
		 */
		int [] bombs=new int [36];
		/**
		 * diveDx, diveDy and diveSpriteStep are read with the same index 0..41 and give per-step
		 * pixel moves and sprite turns for the dive path; callers shift the moves left by 4 to
		 * reach 1/16-pixel units.
		 */
		int [] diveDx=new int [] {
				0,0,0,1,0,0,1,0,1,1,
				1,1,1,1,1,1,1,1,1,1,
				1,1,1,1,1,1,1,1,1,1,
				1,1,1,1,0,1,0,0,1,0,
				0,0
		};
		int [] diveDy=new int [] {
				-1,-1,-1,-1,-1,-1,-1,-1,
				-1,-1,-1,-1,-1,0,-1,0,
				0,-1,0,0,0,0,0,0,
				1,0,0,1,0,1,1,1,
				1,1,1,1,1,1,1,1,
				1,1
			};
		int [] diveSpriteStep=new int [] {
				0,0,0,1,0,0,0,0,
				0,1,0,0,0,0,0,1,
				0,0,0,0,0,0,0,0,
				0,0,1,0,0,0,0,0,
				1,0,0,0,0,0,1,0,
				0,0
		};
		/**
		 * Star colours, picked by the low four bits of each star's x.
		 */
		int [] palette=new int [16];
		/**
		 * Maps a formation slot to its enemy index plus one, 0 meaning free. Slot 8 is the "no
		 * slot" value that enemies park on, which is why the array has nine entries.
		 */
		int [] slotOwner=new int [9];
		/**
		 * Values 0..4 used as offsets when building the two per-round tables below.
		 */
		int [] formationIndex=new int[] {
				0,0,1,2,3,4,
		};
		/**
		 * Thirty-two entries indexed by state[42], each a row number 0..9 into shotChance; for
		 * example, index 13 evaluates to formationIndex[5]+2 = 6.
		 */
		int [] roundDifficulty=new int[] {
				formationIndex[1],
				formationIndex[2],formationIndex[3],formationIndex[4],formationIndex[5],
				formationIndex[2]+1,formationIndex[3]+1,formationIndex[4]+1,formationIndex[5]+1,
				1,
				formationIndex[2]+1,formationIndex[3]+2,formationIndex[4]+2,formationIndex[5]+2,
				formationIndex[5]+1,
				formationIndex[2]+3,formationIndex[3]+3,formationIndex[4]+3,formationIndex[5]+3,
				5,
				formationIndex[2]+4,formationIndex[3]+4,formationIndex[4]+4,formationIndex[5]+4,
				formationIndex[2]+4,formationIndex[3]+4,formationIndex[4]+4,formationIndex[5]+4,
				formationIndex[2]+5,formationIndex[4]+5,formationIndex[5]+5,
				9
		};
		/**
		 * Thirty-two entries indexed by state[42], each a row 0..7 of waveInfo. Indices 9, 19 and
		 * 31 hold 5, 6 and 7, the rows whose third column marks a bonus round.
		 */
		int [] roundWave=new int[] {
				formationIndex[1],
				formationIndex[3],
				formationIndex[2],formationIndex[4],formationIndex[5],
				formationIndex[2],formationIndex[3],formationIndex[4],formationIndex[5],
				5,
				formationIndex[2],formationIndex[3],formationIndex[4],formationIndex[5],
				formationIndex[5],
				formationIndex[2],formationIndex[3],formationIndex[4],formationIndex[5],
				6,
				formationIndex[2],formationIndex[3],formationIndex[4],formationIndex[5],
				formationIndex[2],formationIndex[3],formationIndex[4],formationIndex[5],
				formationIndex[2],formationIndex[4],formationIndex[5],
				7
		};
		/**
		 * Columns 0..2 are the chance, out of 16, that a diver drops a bomb as it passes formation
		 * rows 23, 39 and 55 px. Column 3 caps how many enemies may be off-formation at once,
		 * through diveBudget in updateEnemies.
		 */
		int [][] shotChance=new int[][] {
				{0,0,0,1},
				{8,0,0,1},
				{12,0,0,1},
				{16,0,0,2},
				{16,8,0,2},
				{16,12,0,2},
				{16,16,0,3},
				{16,16,8,3},
				{16,16,12,3},
				{16,16,16,3}
		};
		/**
		 * Column 0 is a type bit mask (bits 0..2 allow types 0..2, a value of 8 or more allows a
		 * boss), column 1 enables random loop flags, and column 2 is the bonus-round kind copied
		 * into state[44].
		 */
		int [][] waveInfo=new int[][] {
				{3,0,0},
				{7,0,0},
				{15,0,0},
				{14,0,0},
				{7,1,0},
				{12,0,1},
				{12,0,2},
				{12,0,3},
		};
		String menuLabel="Menú";
		String startLabel="Jugar";
		String helpLabel="Ayuda";
		String pauseLabel="Pausa";
		String resumeLabel="Reanud";
		/**
		 * %CENTER% and %INDENT% are layout markers. wrapHelpText replaces this array in the
		 * constructor with width-wrapped lines, keeping %CENTER% and turning each %INDENT% into a
		 * space.
		 */
		String [] helpLines=new String[] {
				"%CENTER%------------------------",
				"%CENTER%Cómo jugar",
				"%CENTER%------------------------",
				" ",
				"%CENTER%-- RESUMEN --",
				"¡Destruya la flota enemiga mientras elude sus ataques basados en giros y vueltas!",
				" ",
				"%CENTER%-- CONTROLES --",
				"Utilice las teclas de navegación para mover la nave:",
				"%INDENT%%INDENT%Hacia la izquierda pulse < ó [4] ",
				"%INDENT%%INDENT%Hacia la derecha pulse > ó [6]",
				"%INDENT%%INDENT%Para disparar pulse [0].",
				" ",
				"%CENTER%-- SONIDO --",
				"Pulse la tecla [*] para encender o apagar el sonido.",
				" ",
				"%CENTER%-- PUNTUAR --",
				"Cuando destruya a los alienígenas, recibirá los siguientes puntos:",
				"%INDENT%%INDENT%Jefe...60 ó 150,",
				"%INDENT%%INDENT%%INDENT%%INDENT%%INDENT%%INDENT%%INDENT%%INDENT%200, 300, 800",
				"%INDENT%%INDENT%Rojo...50 ó 100",
				"%INDENT%%INDENT%Violeta...40 ó 80",
				"%INDENT%%INDENT%Verde...30 ó 60",
				" ",
				"%CENTER%-- FIN DE PARTIDA --",
				"Si un alienígena o un misil alcanzan a su nave, pierde una vida. La partida terminará cuando no le queden más vidas.",
				" ",
				"%CENTER%-- VIDAS EXTRA --",
				"Se le concede una vida extra cada vez que acumula 5000 puntos. Obtendrá vidas adicionales en intervalos regulares. ¿Cuántos puntos es capaz de lograr?",
				" ",
				"%CENTER%-- SELECCIÓN DE FASE --",
				"Pulse 1,2 ó 3 para comenzar en la fase 11, 21, ó 31. Recibirá 5000, 10000, ó 15000 puntos extra al comenzar de esta forma.",
				" ",
				"%CENTER%-- FASE EXTRA --",
				"Hay fases extra en la fase 10 y en la 20. Obtendrá 800 puntos por destruir cada jefe alienígena con dos naves goei. ¿Cuántas veces puede obtener 800 puntos?",
				" ",
				"%CENTER%-- CONTROLES --",
				"%CENTER%-- DETALLADOS --",
				"1. Pantalla de título",
				"%INDENT%%INDENT%Comenzar la partida:",
				"%INDENT%%INDENT%%INDENT%%INDENT%pulse la tecla de función izquierda.",
				" ",
				"%INDENT%%INDENT%Abandonar la partida:",
				"%INDENT%%INDENT%%INDENT%%INDENT%pulse la tecla roja de encendido.",
				" ",
				"2. Pantalla de pausa",
				"%INDENT%%INDENT%Regresar a la partida:",
				"%INDENT%%INDENT%%INDENT%%INDENT%pulse la tecla de función izquierda.",
				" "
		};
		/**
		 * Highest first-line index for the help view, so a full page of height/15 lines always
		 * stays inside the wrapped array.
		 */
		int maxHelpScroll;
		int keyScrollFlags;
		/**
		 * Shared game registers. Key ones: 0 phase, 1 round, 2 lives, 3 score, 5 screen, 22/23
		 * formation offset and step, 24/25 screen size, 27 sound on, 30 kills, 32 best, 33 paused,
		 * 34 phase counter, 36 spawned, 39 round quota, 49/50 ship x/y, 51 ship phase, 54/55/56
		 * shot x/y/active, 58 help scroll, 59 last score.
		 */
		int [] state=new int[60];
		Font font=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int moveRight;
		int moveLeft;
		int fireRequest;
		int stage11Flag;
		int stage21Flag;
		int stage31Flag;
		int inputBits=0;
		private RecordStore store=null;

		int screenHeight;
		int screenWidth;
		int floorRow;

		long startTime=System.currentTimeMillis();
		long dayStamp=(startTime+9*60*60*1000)/(24*60*60*1000);

		/**
		 * Trial end in milliseconds; it is read from record 4 and compared with the clock once
		 * loading ends.
		 */
		long expiryTime;

		boolean loaded=false;

		long titleStart;
		long now;
		boolean scoreTimeout=false;
		int introFrames=0;

		/**
		 * Sprite number to sheet rectangle. Each enemy type owns 14 frames starting at type*14;
		 * frame 6 is upright and frames 12 and 13 are the formation flap frames.
		 */
		int [][] frameRects=new int[][] {

//			{x,y,width,height}

	//			Frame index
				{0,0,16,16},			//	0 enemy type 0
				{16,0,16,16},			//	1 enemy type 0
				{32,0,16,16},			//	2 enemy type 0
				{48,0,16,16},			//	3 enemy type 0
				{64,0,16,16},			//	4 enemy type 0
				{80,0,16,16},			//	5 enemy type 0
				{96,0,16,16},			//	6 enemy type 0
				{112,0,16,16},			//	7 enemy type 0
				{128,0,16,16},			//	8 enemy type 0
				{144,0,16,16},			//	9 enemy type 0
				{160,0,16,16},			//	10 enemy type 0
				{176,0,16,16},			//	11 enemy type 0
				{192,0,16,16},			//	12 enemy type 0
				{208,0,16,16},			//	13 enemy type 0
				{0,16,16,16},			//	14 enemy type 1
				{16,16,16,16},			//	15 enemy type 1
				{32,16,16,16},			//	16 enemy type 1
				{48,16,16,16},			//	17 enemy type 1
				{64,16,16,16},			//	18 enemy type 1
				{80,16,16,16},			//	19 enemy type 1
				{96,16,16,16},			//	20 enemy type 1
				{112,16,16,16},			//	21 enemy type 1
				{128,16,16,16},			//	22 enemy type 1
				{144,16,16,16},			//	23 enemy type 1
				{160,16,16,16},			//	24 enemy type 1
				{176,16,16,16},			//	25 enemy type 1
				{192,16,16,16},			//	26 enemy type 1
				{208,16,16,16},			//	27 enemy type 1
				{0,32,16,16},			//	28 enemy type 2
				{16,32,16,16},			//	29 enemy type 2
				{32,32,16,16},			//	30 enemy type 2
				{48,32,16,16},			//	31 enemy type 2
				{64,32,16,16},			//	32 enemy type 2
				{80,32,16,16},			//	33 enemy type 2
				{96,32,16,16},			//	34 enemy type 2
				{112,32,16,16},			//	35 enemy type 2
				{128,32,16,16},			//	36 enemy type 2
				{144,32,16,16},			//	37 enemy type 2
				{160,32,16,16},			//	38 enemy type 2
				{176,32,16,16},			//	39 enemy type 2
				{192,32,16,16},			//	40 enemy type 2
				{208,32,16,16},			//	41 enemy type 2
				{0,48,16,16},			//	42 boss
				{16,48,16,16},			//	43 boss
				{32,48,16,16},			//	44 boss
				{48,48,16,16},			//	45 boss
				{64,48,16,16},			//	46 boss
				{80,48,16,16},			//	47 boss
				{96,48,16,16},			//	48 boss
				{112,48,16,16},			//	49 boss
				{128,48,16,16},			//	50 boss
				{144,48,16,16},			//	51 boss
				{160,48,16,16},			//	52 boss
				{176,48,16,16},			//	53 boss
				{0,64,16,16},			//	54 player ship
				{16,64,16,16},			//	55 enemy explosion 1
				{32,64,16,16},			//	56 enemy explosion 2
				{48,64,16,16},			//	57 enemy explosion 3
				{0,80,32,32},			//	58 player explosion 1
				{32,80,32,32},			//	59 player explosion 2
				{64,80,32,32},			//	60 player explosion 3
				{96,80,32,32},			//	61 player explosion 4
				{64,64,15,7},			//	62 score 150
				{79,64,15,7},			//	63 score 200
				{94,64,15,7},			//	64 score 300
				{109,64,15,7},			//	65 score 800
				{193,48,31,15},			//	66 game over label
				{124,64,39,7},			//	67 start label
				{144,72,6,8},			//	68 round marker
				{152,72,11,8},			//	69 round marker x10
				{163,64,8,8},			//	70 sound icon
				{64,71,8,8},			//	71 0
				{72,71,8,8},			//	72 1
				{80,71,8,8},			//	73 2
				{88,71,8,8},			//	74 3
				{96,71,8,8},			//	75 4
				{104,71,8,8},			//	76 5
				{112,71,8,8},			//	77 6
				{120,71,8,8},			//	78 7
				{128,71,8,8},			//	79 8
				{136,71,8,8},			//	80 9
				{171,64,6,8},			//	81 life icon
				{127,80,73,11},			//	82 title footer
				{0,112,120,32},			//	83 Logo
				{0,144,109,21},			//	84
		};
		boolean flashing=false;
		Sound sound;
		byte [][] soundData;
		boolean [] soundLoaded;
		/**
		 * Priority per sound index, where a lower number wins: the start jingle (0) has priority
		 * 1, and both hit sounds have 4.
		 */
		int [] soundPriority=new int [] {1,4,4};
		int currentSoundPriority=0;
		/**
		 * A value equal to soundPriority.length means "none"; run resets soundIndex to it once the
		 * playing sound's fixed duration has passed.
		 */
		int soundIndex=soundPriority.length;
		int pendingSound=soundPriority.length;
		long soundStart=0;
		long frameTime=0;
		int frameCount=0;
		/**
		 * Reads the screen size, sets colours and text metrics, wraps the help text, then loads or
		 * creates the record store.
		 */
		public GameCanvas() {
			screenHeight=getHeight();
			screenWidth=getWidth();

			// Ship row in pixels, above the 16-px ship, the 9-px lives/round row and the soft-key
			// bar. For example, height 208 with a 12-px font gives 208-16-9-12-2 = 169.
			floorRow=screenHeight-16-9-font.getHeight()-2;

			int p=0;

			palette[p++]=rgb(0,0,222);
			palette[p++]=rgb(255,255,0);
			palette[p++]=rgb(0,151,151);
			palette[p++]=rgb(0,104,222);
			palette[p++]=rgb(222,0,222);
			palette[p++]=rgb(151,0,222);
			palette[p++]=rgb(255,0,0);
			palette[p++]=rgb(127,127,127);
			palette[p++]=rgb(222,71,0);
			palette[p++]=rgb(222,0,222);
			palette[p++]=rgb(222,222,222);
			palette[p++]=rgb(0,222,222);
			palette[p++]=rgb(13,191,86);
			palette[p++]=rgb(42,227,120);
			palette[p++]=rgb(53,127,215);
			palette[p++]=rgb(228,223,138);
			state[24]=getWidth();
			state[25]=screenHeight;
			state[8]=font.charWidth(' ');
			state[28]=font.getHeight();
			state[28]=9;
			state[6]=0;
			state[7]=screenHeight-state[28];
			state[10]=rgb(0,0,0);
			state[11]=rgb(255,255,255);
			state[12]=rgb(255,255,255);
			state[13]=rgb(255,255,0);
			state[23]=4;
			state[58]=0;
			wrapHelpText();
			// Must follow wrapHelpText, since it depends on the wrapped line count.
			maxHelpScroll=helpLines.length-state[25]/15;
			keyScrollFlags=0;			// key scroll flags
			try {
				byte [] buf=new byte[9];
				state[27]=1;
				store=RecordStore.openRecordStore("Galaxian",true);
				int rn=store.getNumRecords();
				// A valid store holds exactly 0 or 4 records; any other count is treated as
				// damaged and the store is rebuilt empty.
				if((rn!=0)&&(rn!=4)) {
					store.closeRecordStore();
					RecordStore.deleteRecordStore("Galaxian");
					store=RecordStore.openRecordStore("Galaxian",true);
					rn=0;
				}
				// Fresh store: buf is all zeros, so records 2 and 3 (best and last score) start at
				// 0. Record 4 then gets the expiry written big-endian over the first 8 bytes, and
				// record ids follow the addRecord order 1..4.
				if(rn==0) {
					store.addRecord(buf,0,1);
					store.addRecord(buf,1,4);
					store.addRecord(buf,5,4);
					// Trial length is 30 days from first launch; later launches read the stored
					// value instead.
					expiryTime=startTime+30L*24L*60L*60L*1000L;
					for(int i=0;i<8;i++) buf[i]=(byte)((expiryTime>>((7-i)*8))&0xff);
					store.addRecord(buf,0,8);
				}
				store.getRecord(1);
				buf=store.getRecord(2);
				// Big-endian decode of the 4-byte best score; last score (record 3) and the 8-byte
				// expiry are read the same way.
				state[32]=((buf[0]&0xff)<<24)|((buf[1]&0xff)<<16)|((buf[2]&0xff)<<8)|(buf[3]&0xff);
				buf=store.getRecord(3);
				state[59]=((buf[0]&0xff)<<24)|((buf[1]&0xff)<<16)|((buf[2]&0xff)<<8)|(buf[3]&0xff);
				buf=store.getRecord(4);
				store.closeRecordStore();
				expiryTime=(((long)buf[0]&0xff)<<56)|(((long)buf[1]&0xff)<<48)|(((long)buf[2]&0xff)<<40)|(((long)buf[3]&0xff)<<32)
					|(((long)buf[4]&0xff)<<24)|(((long)buf[5]&0xff)<<16)|(((long)buf[6]&0xff)<<8)|((long)buf[7]&0xff);
			}
			catch(RecordStoreException e) {
			}
		}
		private int rgb(int r,int g,int b) {
			return (r<<16)+(g<<8)+b;
		}
		/**
		 * Game thread. The first run loads resources while the title is shown; after that it loops
		 * repaint/serviceRepaints until destroyApp clears running.
		 */
		public void run() {
			try {
				if(!loaded) {
					message="";
					state[0]=1;							// loading state
					state[5]=1;							// display type
					ByteArrayOutputStream bo=null;
					InputStream is=null;
					// Screen 2 is the title, which paint draws and counts in introFrames during
					// loading.
					state[5]=2;							// title screen state
					repaint();
					soundData=new byte[3][];
					soundLoaded=new boolean [3];
					for(int i=0;i<3;i++) {
						try {
							soundLoaded[i]=false;
							// One tone resource per sound index; a read failure leaves that
							// sound's data null.
							is=getClass().getResourceAsStream("/snd/gx_0"+i+"_s7210.ott");
							if(is!=null) {
								bo=new ByteArrayOutputStream();
								int c;
								while((c=is.read())>=0) bo.write(c);
								is.close();
								soundData[i]=bo.toByteArray();
							}
							else {
								System.err.println("stream null2");
							}
							soundLoaded[i]=true;
							is=null;
							bo=null;
							System.gc();
						}
						catch (Exception e) {
							soundData[i]=null;
							is=null;
							bo=null;
						}
						repaint();
					}
					spriteSheet=Image.createImage("/img/galaxian.png");
					repaint();
					serviceRepaints();
					bo=null;
					is=null;
					System.gc();
					// This waits, one serviced repaint at a time, until paint has drawn the title
					// screen 20 times. paint counts only while state[5] is 2, so that must not
					// change before the loop ends.
					while(introFrames<20) {
						repaint();
						serviceRepaints();
					}
					// Past the trial's expiry the notice replaces the title, and state[0] stays 1
					// (loading), where no key leads to the title, the help or a game.
					if(System.currentTimeMillis()>expiryTime) state[5]=3;
					else {
						state[0]=2;							// wait state
						titleStart=System.currentTimeMillis();
						state[5]=10;						// playing screen
					}
					backBuffer=null;
					System.gc();
					// Default quota of five enemies, used until a round number is set.
					state[39]=5;
				}
				loaded=true;
				while(running) {
					// When the canvas is hidden during play, the game is paused as pauseApp would
					// do.
					if(!isShown()) {
						if(canvas.state[0]!=2)
							canvas.state[33]=1;
					}
					// On each round change, derive the table index and quota. Rounds 1..32 use
					// index round-1; later rounds cycle through 20..31, for example round 45 gives
					// 20+(12%12) = 20. The quota is 5 for round 1, 44 for index 30, 10 for normal
					// rounds, 9 for bonus kind 1 and 12 for kinds 2 and 3.
					if((state[46]!=state[1])&&(state[1]!=0)) {
						if(state[1]<=32) state[42]=state[1]-1;
						else state[42]=20+(state[1]-33)%12;
						state[44]=waveInfo[roundWave[state[42]]][2];
						if(state[1]==1) state[39]=5;
						else if(state[42]==30) state[39]=44;
						else if(state[44]==0) state[39]=10;
						else if(state[44]==1) state[39]=9;
						else if(state[44]==2) state[39]=12;
						else if(state[44]==3) state[39]=12;
					}
					state[46]=state[1];
					// paint performs the whole frame update, so one loop pass equals one game
					// frame, paced by the 15 ms sleep inside paint.
					repaint();
					serviceRepaints();
					frameTime=System.currentTimeMillis();
					// Fixed playing times per sound (4510, 598 and 873 ms). Once a time has
					// passed, the sound counts as finished so that lower-priority sounds may start
					// again.
					if(soundIndex==0) {
						if((frameTime-soundStart)>=4510L) soundIndex=soundPriority.length;
					}
					else if(soundIndex==1) {
						if((frameTime-soundStart)>=598L) soundIndex=soundPriority.length;
					}
					else if(soundIndex==2) {
						if((frameTime-soundStart)>=873L) soundIndex=soundPriority.length;
					}
					// frameCount is increased by paint; every 15 frames it is reset and a
					// collection is requested.
					if(frameCount==15) {
						frameCount=0;
						System.gc();
					}
				}
				notifyDestroyed();
			}
			catch(Exception e) {
				System.out.println("MAIN:"+e.toString());
				e.printStackTrace();
				state[5]=1;							// error state
				message=e.toString();
				repaint();
			}
		}
		/**
		 * Advances the ship, shot, bombs and every enemy by one step, then resolves collisions,
		 * scoring and extra lives. paint calls it twice per frame, so every per-call speed below
		 * is doubled on screen.
		 */
		private void updateEnemies() {
			int enemyCount,points;
			enemyCount=0;
			for(int i=0;i<3;i++) {
				// Counts enemies that are neither idle nor parked in formation, meaning entering,
				// diving or exploding.
				if((enemyState[i]!=0)&&(enemyState[i]!=2)) enemyCount++;
				if(enemyState[i]==0) {
					// Idle enemies respawn here only while a boss's two escorts are being spawned
					// (state[41] 1 or 2).
					if((state[41]==1)||(state[41]==2)) resetEnemy(i);
				}
			}
			// Ship phase in state[51]: 0 not yet placed, 1 active, 2 exploding, 3 waiting to
			// return.
			switch(state[51]) {
			case 0:
				if(state[53]==0) {
					if((enemyCount==0)&&(state[0]!=7)&&(state[0]!=4)) {
						state[51]=1;
						// The ship returns to the centre only once no enemy is off-formation; for
						// example, a 128-px screen gives ((128-16)>>1)<<4 = 896.
						state[49]=((screenWidth-16)>>1)<<4;
					}
				}
				else state[53]-=2;
				break;
			case 1:
				// 40 units is 2.5 px per call, or 5 px per frame, clamped to the screen edges.
				if(moveRight!=0) {
					if(state[49]<((screenWidth-16)<<4)) {
						state[49]+=40;
					}
				}
				else if(moveLeft!=0) {
					if(state[49]>0) {
						state[49]-=40;
					}
				}
				processCommands();
				// A new shot needs a pending fire request, no shot already in flight and a phase
				// other than starting; it spawns 8 px right of the ship's left edge and 4 px above
				// it.
				if((state[0]!=3)&&(state[56]==0)) {
					if(fireRequest==1) {
						state[56]=1;
						state[54]=state[49]+8*16;
						state[55]=state[50]-4*16;
						fireRequest=0;
					}
				}
				break;
			case 2:
				// Explosion frames 58..61 each last three calls (the timer drops 6 by 2). Reaching
				// 62 puts the ship back on frame 54 and into phase 3 for 50 calls, parked
				// off-screen at -26 px.
				state[53]-=2;
				if(state[53]==0) {
					state[52]++;
					if(state[52]==62) {
						state[52]=54;
						state[51]=3;
						state[53]=100;
						state[49]=-26*16;
					}
					else state[53]=6;
				}
				break;
			default:
				if(state[53]==0) {
					if((enemyCount==0)&&(state[0]!=7)&&(state[0]!=4)) {
						state[51]=1;
						state[49]=((screenWidth-16)>>1)<<4;
					}
				}
				else state[53]-=2;
				break;
			}
			// An idle shot rides on the ship. A live shot climbs 100 units (6.25 px) per call and
			// is freed once it passes the top.
			if(state[56]==0) {
				state[54]=state[49]+8*16;
				state[55]=state[50]-4*16;
			}
			else {
				if(state[55]<0) state[56]=0;
				else state[55]-=100;
			}
			for(int j=0;j<9;j++) {
				int p=j<<2;
				if(bombs[p]!=0) {
					// Bombs fall 50 units per call and drift by twice their stored step; they are
					// freed below the screen.
					bombs[p+1]+=bombs[p+3]*2;
					bombs[p+2]+=50;
					if(bombs[p+2]>(screenHeight<<4)) bombs[p]=0;
				}
			}
			// How many more enemies may start a dive this call; it goes negative when too many are
			// already off-formation.
			int diveBudget=shotChance[roundDifficulty[state[42]]][3]-enemyCount;
			// Walks formation slots from 6 down to 0, so each slotted enemy is updated once per
			// call.
			for(int j=6;j>=0;j--) {
				int i=slotOwner[j];
				if(i!=0) {
					i--;
					enemyPrevState[i]=enemyState[i];
					// Random number 1..16, compared with the shotChance column for the row being
					// crossed.
					int dropShot=1+Math.abs(random.nextInt())%16;
					// Bombs drop only when enemy fire is not paused (state[9]), the enemy is not
					// exploding, the ship is active, and the enemy is exactly on row 23, 39 or 55
					// px.
					if((state[9]==0)&&(enemyState[i]!=7)&&(state[51]==1)) { 
						if(((enemyY[i]==23*16)&&(dropShot<=shotChance[roundDifficulty[state[42]]][0]))||((enemyY[i]==39*16)&&(dropShot<=shotChance[roundDifficulty[state[42]]][1]))||((enemyY[i]==55*16)&&(dropShot<=shotChance[roundDifficulty[state[42]]][2]))) {
							for(int k=0;k<9;k++) {
								int pos=k<<2;
								if(bombs[pos]==0) {
									bombs[pos++]=1;
									bombs[pos++]=enemyX[i]+8*16;
									bombs[pos++]=enemyY[i]+8*16+4*16;
									// The horizontal step aims at the ship but is clamped to
									// -4..4; for example, a ship 100 px to the right gives 1600,
									// clamped to 4, so the bomb drifts 8 units per call.
									bombs[pos]=state[49]-enemyX[i];
									if(bombs[pos]<-4) {
										bombs[pos]=-4;
									}
									else if(bombs[pos]>4)
										bombs[pos]=4;
									break;
								}
							}
						}
					}
					switch(enemyState[i]) {
					case 1:			// move down into formation
						enemyY[i]+=2*16;
						enemyTimer[i]-=2;
						// If the ship is not active, the dive budget is exceeded or play is not in
						// phase 6, the loop flag and any escort link are cleared. The budget is
						// repaid by one so the next entrant may keep its flag.
						if((state[51]!=1)||(diveBudget<0)||(state[0]!=6)) {
							if(diveBudget<0) diveBudget++;
							enemyFlags[i]&=254;
							enemyEscorts[i]=0;
							enemyKills[i]=0;
							enemyLinked[i]=0;
							enemyLeader[i]=0;
						}
						if((enemyFlags[i]&1)==0) {
							// During the last 12 timer units the sprite steps from upright (6)
							// down to frame 0. At zero the enemy joins the formation, idling
							// 120-12*difficulty calls, for example 60 at difficulty 5.
							if((enemyTimer[i]<=12)&&(enemyTimer[i]>=0)) enemySprite[i]=(enemyTimer[i]>>1)+enemyBaseSprite[i];
							if(enemyTimer[i]==0) {
								enemyState[i]=2;
								enemyTimer[i]=120-roundDifficulty[state[42]]*12;
							}
						}
						else {
							// Flagged enemies skip the formation and go straight into a curving
							// dive.
							if(enemyTimer[i]==0) {
								enemyState[i]=4;
							}
						}
						// Slot columns are 16 px apart (256 units) from the swaying offset
						// state[22]; slot 5, for instance, sits at state[22]+512. The enemy walks
						// 2 px per call toward it.
						int formationX=state[22]+((1+enemySlot[i]%4)<<8);
						if(formationX>enemyX[i]) enemyX[i]+=2*16;
						else if(formationX<enemyX[i]) enemyX[i]-=2*16;
						break;
					case 2:			// move sideways
						enemyX[i]+=2*state[23];
						if(enemyType[i]!=3) {
							// In formation the sprite flaps by pixel x mod 12: frame 12 on 0..2,
							// frame 13 on 6..8, otherwise upright. Bosses keep their sprite.
							int mx=(enemyX[i]>>4)%12;
							if((mx==0)||(mx==1)||(mx==2)) enemySprite[i]=12+enemyBaseSprite[i];
							else if((mx==6)||(mx==7)||(mx==8)) enemySprite[i]=13+enemyBaseSprite[i];
							else enemySprite[i]=enemyBaseSprite[i];
						}
						// 0: no boss near, 1: boss in formation, 2: following a diving boss
						int bossNear=0;
						// Escorts watch the boss. A boss in a paired slot holds the escort's idle
						// timer at 45; a diving boss that is not paired makes the escort a
						// follower (bossNear 2) that dives at once with the boss as leader.
						if(enemyType[i]==2) {
							for(int k=0;k<3;k++) {
								if((enemyType[k]==3)&&((enemyState[k]==1)||(enemyState[k]==2)||((enemyState[k]==3)&&(enemyPrevState[k]==2)))) {
									if(((enemySlot[i]==0)&&((enemySlot[k]==6)||(enemySlot[k]==7)))||
										((enemySlot[i]==1)&&(enemySlot[k]==7))||
										((enemySlot[i]==2)&&(enemySlot[k]==4))||
										((enemySlot[i]==3)&&((enemySlot[k]==4)||(enemySlot[k]==5)))) {
										if(bossNear==0) enemyTimer[i]=45;
									}
									else if(enemyState[k]==3) {
										bossNear=2;
										enemyLinked[i]=1;
										enemyLeader[i]=k;
										break;
									}
									else {
										bossNear=1;
									}
								}
							}
							if(bossNear==0) {
								if(enemyTimer[i]!=0) enemyTimer[i]--;
							}
							else if(bossNear==2) {
								enemyTimer[i]=0;
							}
						}
						else if(enemyTimer[i]!=0) enemyTimer[i]--;
						// A dive starts when the idle timer runs out, the ship is active, the play
						// phase allows it, and the enemy is either a follower or fits in the dive
						// budget.
						if((enemyTimer[i]==0)&&(state[51]==1)&&((enemyLinked[i]!=0)||(diveBudget>0))&&(state[0]!=3)&&(state[0]!=4)) {
							enemyState[i]=3;
							enemyTimer[i]=84;
							// Followers mirror their leader's direction. Independent divers use
							// one budget unit and take direction 1 when they are right of the
							// ship.
							if(enemyLinked[i]!=0) enemyDirection[i]=enemyDirection[enemyLeader[i]];
							else {
								diveBudget--;
								if(enemyX[i]>state[49]) enemyDirection[i]=1;
								else enemyDirection[i]=0;
							}
							enemySprite[i]=enemyBaseSprite[i];
						}
						break;
					case 3:			// dive-bomb attack / follow another
						// On a boss's first dive step it counts the followers now diving with it;
						// scoreEnemy later uses the count for the 150/200/800 values.
						if((enemyType[i]==3)&&(enemyTimer[i]==84)) {
							enemyEscorts[i]=0;
							enemyKills[i]=0;
							for(int k=0;k<3;k++) {
								if((enemyLinked[k]!=0)&&(enemyLeader[k]==i)&&(enemyState[k]==3)) {
									enemyEscorts[i]++;
								}
							}
						}
						enemyTimer[i]-=2;
						// The timer runs 84→0 by 2, and every other call applies two path steps at
						// index 42-timer/2-2. Timer 80 uses steps 0 and 1 and timer 0 uses 40 and
						// 41, covering the whole 42-step table in 21 moves.
						if((enemyTimer[i]%4)==0) {
							int p2=42-(enemyTimer[i]>>1);
							int e;
							if(enemyLinked[i]!=0) e=enemyLeader[i];
							else e=i;
							// Direction mirrors the horizontal moves and sprite turns; a follower
							// takes its leader's direction so the pair stays in formation while
							// diving.
							if(enemyDirection[e]!=0) {
								for(int k=0;k<2;k++) {
									enemyX[i]+=diveDx[(p2+k-2)%42]<<4;
									enemyY[i]+=diveDy[(p2+k-2)%42]<<4;
									enemySprite[i]+=diveSpriteStep[(p2+k-2)%42];
								}
							}
							else {
								for(int k=0;k<2;k++) {
									enemyX[i]-=diveDx[(p2+k-2)%42]<<4;
									enemyY[i]+=diveDy[(p2+k-2)%42]<<4;
									enemySprite[i]-=diveSpriteStep[(p2+k-2)%42];
									// Turning left below the first frame wraps to frame 11,
									// keeping the sprite inside this type's 12 turn frames.
									if(enemySprite[i]<enemyBaseSprite[i]) enemySprite[i]=11+enemyBaseSprite[i];
								}
							}
						}
						if(enemyTimer[i]==0) enemyState[i]=4;
						break;
					case 4:			// init curve
						int e;
						if(enemyLinked[i]!=0) e=enemyLeader[i];
						else e=i;
						// Curve setup: the swing width is the distance to the ship in half-pixels
						// plus or minus 8, kept between 24 and 56 in size. For example, 40 px
						// right gives (640>>5)+8 = 28.
						if(enemyX[e]>=state[49]) {
							enemyDiveSpeed[i]=((enemyX[i]-state[49])>>5)+8;
							if(enemyDiveSpeed[i]<24) enemyDiveSpeed[i]=24;
							else if(enemyDiveSpeed[i]>56) enemyDiveSpeed[i]=56;
						}
						else {
							enemyDiveSpeed[i]=((enemyX[i]-state[49])>>5)-8;
							if(enemyDiveSpeed[i]>-24) enemyDiveSpeed[i]=-24;
							else if(enemyDiveSpeed[i]<-56) enemyDiveSpeed[i]=-56;
						}
					// The centre x is set so that the enemy starts at one edge of the swing, and
					// the speed becomes 8.8 fixed-point.
					enemyBaseX[i]=(enemyX[i]>>4)-enemyDiveSpeed[i];
					enemyDiveSpeed[i]<<=8;
					enemyAccum[i]=0;
					enemyState[i]=5;
					// fall through
					case 5:			// end-region curve
						// Each call falls 2 px and takes two steps of a rotation (speed +=
						// accum*step, accum -= speed*step, both scaled down by 2^7), so x sways
						// around enemyBaseX. The sway is faster for larger enemyStep (4, 7 or 5 by
						// type).
						enemyY[i]+=2*16;
						for(int k=0;k<2;k++) {
							enemyDiveSpeed[i]+=(enemyAccum[i]>>7)*enemyStep[i];
							enemyAccum[i]-=(enemyDiveSpeed[i]>>7)*enemyStep[i];
							// '+' binds tighter than '<<', so the pixel sum is shifted into
							// 1/16-pixel units.
							enemyX[i]=enemyBaseX[i]+(enemyDiveSpeed[i]>>8)<<4;
						}
						if(enemyY[i]<((screenHeight-32)<<4)) {
							// Above the lower edge, the sprite leans toward the ship by the ratio
							// of horizontal gap to remaining fall, capped at two frames. dive
							// reaches zero at the ship's row, and the catch then leaves the sprite
							// unchanged.
							int dive=(floorRow<<4)-enemyY[i];
							if(enemyLinked[i]!=0) e=enemyLeader[i];
							else e=i;
							try {
								if(enemyX[e]>state[49])
								{
									int angle=((enemyX[i]-state[49])<<1)/dive;
									if(angle>2) angle=2;
									else if(angle<0) angle=0;
									enemySprite[i]=6+angle+enemyBaseSprite[i];
								}
								else
								{
									int angle=((state[49]-enemyX[i])<<1)/dive;
									if(angle>2) angle=2;
									else if(angle<0) angle=0;
									enemySprite[i]=6-angle+enemyBaseSprite[i];
								}
							}
							catch(Exception e2) {
							}
						}
						// Leaving the screen sends the enemy back through resetEnemy, which
						// usually returns it to its slot to descend again.
						if((enemyY[i]>(screenHeight<<4))||(enemyX[i]<(-16*16))||(enemyX[i]>(screenWidth<<4))) resetEnemy(i);
						if((enemyFlags[i]&1)!=0) {
							// A flagged enemy that is upright at exactly y 1568 (98 px) starts a
							// loop on even random values, with timer 84 (120-36).
							if((enemyY[i]==1568)&&(enemySprite[i]==(6+enemyBaseSprite[i]))) {
								if((random.nextInt()%2)==0) {
									enemyTimer[i]=120-18*2;
									enemyState[i]=6;
								}
							}
						}
						break;
					case 6:			// loop during dive
						enemyTimer[i]-=2;
						boolean directionFlag=false;
						boolean countDown;
						int index;
						int s=enemyTimer[i];
						// The loop timer runs 84→0. In the first half the path table is walked
						// backwards from index 41 down to 0, and in the second half forwards from
						// 0 to 41 with the mirror flipped, which traces a closed loop before the
						// curve resumes.
						if(s>=42) {
							countDown=true;
							s-=42;
							index=s;
							if(enemyDirection[i]==0) directionFlag=true;
							else directionFlag=false;
						}
						else {
							countDown=false;
							index=42-s-2;
							if(enemyDirection[i]!=0) directionFlag=true;
							else directionFlag=false;
						}
						if(countDown==true) {
							for(int k=1;k>=0;k--) {
								if(directionFlag==false) enemyX[i]+=diveDx[(index+k)%42]<<4;
								else enemyX[i]-=diveDx[(index+k)%42]<<4;
								enemyY[i]+=diveDy[(index+k)%42]<<4;
								if(enemyDirection[i]!=0) {
									enemySprite[i]-=diveSpriteStep[(index+k)%42];
									if(enemySprite[i]<enemyBaseSprite[i]) enemySprite[i]=11+enemyBaseSprite[i];
								}
								else {
									enemySprite[i]+=diveSpriteStep[(index+k)%42];
									if(enemySprite[i]>(enemyBaseSprite[i]+11)) enemySprite[i]=enemyBaseSprite[i];
								}
							}
						}
						else {
							for(int k=0;k<2;k++) {
								if(directionFlag==false) enemyX[i]+=diveDx[(index+k)%42]<<4;
								else enemyX[i]-=diveDx[(index+k)%42]<<4;
								enemyY[i]+=diveDy[(index+k)%42]<<4;
								if(enemyDirection[i]!=0) {
									enemySprite[i]-=diveSpriteStep[(index+k)%42];
									if(enemySprite[i]<enemyBaseSprite[i]) enemySprite[i]=11+enemyBaseSprite[i];
								}
								else {
									enemySprite[i]+=diveSpriteStep[(index+k)%42];
									if(enemySprite[i]>(enemyBaseSprite[i]+11)) enemySprite[i]=enemyBaseSprite[i];
								}
							}
						}
						if(enemyTimer[i]==0) enemyState[i]=5;
						break;
					case 7:			// explosion
						// Explosion frames 55, 55, 56, 56, 57, 57 for timer 0..5, then the enemy
						// is recycled at 6.
						if(enemyTimer[i]==6) resetEnemy(i);
						else {
							enemySprite[i]=55+(enemyTimer[i]>>1);
							enemyTimer[i]++;
						}
						break;
					}
				}
			}
			points=0;
			boolean hitFlag=false;
			// Collision pass over every enemy that is neither idle nor exploding, skipped in
			// game-over phase.
			for(int i=2;i>=0;i--) {
				if((enemyState[i]!=0)&&(enemyState[i]!=7)&&(enemyState[i]<7)&&(state[0]!=4)) {
					if(state[56]!=0) {
						// The shot point minus 8 px is compared with the enemy's top-left, which
						// in effect tests against the enemy's centre within ±6 px.
						int dx=(state[54]-8*16)-enemyX[i];
						int dy=(state[55]-8*16)-enemyY[i];
						if((dx>=(-6*16))&&(dx+1<=6*16)&&(dy>=(-6*16))&&(dy<=6*16)) {				// Hit enemy
							hitFlag=true;
							// A boss hit outside the formation plays sound 2; every other hit
							// plays sound 1.
							if((enemyType[i]==3)&&(enemyState[i]!=2)) requestSound(2);
							else {
								requestSound(1);
							}
							points+=scoreEnemy(i);
						}
					}
					// Enemy-to-ship contact is tested only near the ship's row and only while the
					// ship is active; the enemy is scored as if shot.
					if((state[51]==1)&&(enemyY[i]>=((floorRow-8-2)<<4))) {
						int dx=state[49]-enemyX[i];
						int dy=(state[50]+6)-enemyY[i];
						if((dx>=(-8*16))&&(dx<=8*16)&&(dy>=(-9*16))&&(dy<=9*16)) {				// Hit player
							vibrate(0);
							if((enemyState[i]!=0)&&(enemyState[i]!=7)) points+=scoreEnemy(i);
							// Ship loss: explosion starts at sprite 58 with phase 2 and timer 6, a
							// life is taken, and queued movement is discarded.
							state[52]=54+4;
							state[51]=2;
							state[53]=6;
							state[2]--;
							resetInput();
						}
					}
				}
			}
			// One shot may destroy several overlapping enemies in the same pass; it is freed only
			// after the loop.
			if(hitFlag!=false) state[56]=0;
			if(points!=0) {
				// Extra life on first reaching 2000 or on crossing any multiple of 5000, seen as
				// the remainder shrinking: 4980+50 gives 4980 > 30. When state[47] is set by a
				// bonus award, the flag is only cleared and no life is added.
				if(((state[3]<2000)&&(state[3]+points>=2000))||((state[3]%5000)>((state[3]+points)%5000))||(state[47]!=0)) {
					if(state[47]==0) {
						state[2]++;
					}
					state[47]=0;
				}
				state[3]+=points;
			}
			if(state[51]==1) {
				for(int i=8;i>=0;i--) {
					int p=i<<2;
					// Bomb-to-ship test, run only when a bomb is near the ship's row; at most one
					// hit is taken per call.
					if((bombs[p]!=0)&&(bombs[p+2]>=((floorRow-6-2)<<4))) {
						int dx=state[49]+8*16-bombs[p+1];
						int dy=(state[50]+6+8*16)-bombs[p+2];
						if((dx>=(-6*16))&&(dx<=6*16)&&(dy>=(-8*16))&&(dy<=8*16)) { 		// Hit player 2
							vibrate(0);
							state[52]=54+4;
							state[51]=2;
							state[53]=6;
							state[2]--;
							resetInput();
							break;
						}
					}
				}
			}
			// The formation sways 8 units per call between 0 and 384 (24 px), so one sweep lasts
			// 48 calls.
			state[22]+=state[23]*2;
			if(((state[22]==0)&&(state[23]<0))||((state[22]==24*16)&&(state[23]>0))) state[23]=-state[23];
			// Score-popup counter; flashing holds the round-end and game-over counters in paint
			// while it runs.
			if(state[14]>0) {
				flashing=true;
				state[14]--;
				if(state[14]==0) flashing=false;
			}
			if(state[9]>0) state[9]--;
		}
		/**
		 * Always vibrates for 2000 ms regardless of type; device errors are only logged.
		 */
		public void vibrate(int type) {
			try {
				DeviceControl.startVibra(1,2000);
			}
			catch(Exception e) {
				System.out.println("Vib:"+e.toString());
			}
		}
		/**
		 * Keeps the stronger of the pending and new requests, where a lower priority number wins
		 * and equal ones replace. A pending hit (4) gives way to the jingle (1), but not the other
		 * way round.
		 */
		public void requestSound(int type) {
			if((pendingSound==soundPriority.length)||(soundPriority[pendingSound]>=soundPriority[type])) {
				pendingSound=type;
			}
		}
		/**
		 * Plays only with sound on, and only when nothing is playing or the current sound's
		 * priority number is not lower than the new one's; the previous Sound is stopped and
		 * released first.
		 */
		public void playSound(int soundNumber) {
			if(state[27]==0) return;
			if((soundIndex==soundPriority.length)||(currentSoundPriority>=soundPriority[soundNumber])) {
				try {
					try {
						if(sound!=null) {
							sound.stop();
							sound.release();
						}
					}
					catch(Exception e) {
						System.out.println("Sound Stop Error:"+e.toString());
					}
					if(soundLoaded[soundNumber]) {
						sound=new Sound(soundData[soundNumber],Sound.FORMAT_TONE);
						sound.setSoundListener(this);
						soundStart=System.currentTimeMillis();
						sound.play(1);
						currentSoundPriority=soundPriority[soundNumber];
						soundIndex=soundNumber;
					}
				}
				catch(Exception e) {
					System.out.println("Sound:"+e.toString());
				}
			}
		}
		public void soundStateChanged(Sound sound, int event) {
		}
		/**
		 * Returns the points for a kill and moves the enemy to its explosion. The base is
		 * (type+3)*10, that is 30/40/50/60, and it doubles unless the enemy was in formation.
		 */
		private int scoreEnemy(int e) {
			int points=(enemyType[e]+3)*10;
			state[30]++;
			if(enemyState[e]!=2) {
				points<<=1;
				if(enemyType[e]==3) {
					// A diving boss scores by escort count: 150 with none, 200 with one, and with
					// two either 800 if both escorts were already destroyed or 300 otherwise.
					// state[15] is the matching popup sprite.
					if(enemyEscorts[e]==0) {
						points=150;
						state[15]=56+6;
					}
					else if(enemyEscorts[e]==1) {
						points=200;
						state[15]=56+7;
					}
					else {
						if(enemyKills[e]==2) {
							points=800;
							state[15]=56+9;
							// On bonus rounds, when every spawned enemy has been destroyed
							// (state[30]==state[36]), an 800 kill advances state[57], adding 3
							// enemies to the quota when it reaches 3. Past that, kills advance the
							// target counter state[45], adding 3 enemies each time until the
							// kind's limit of 6, 16 or 32.
							if((state[30]==state[36])&&(((state[44]==1)&&(state[57]<3))||((state[44]==2)&&(state[57]<4))||((state[44]==3)&&(state[57]<4)))) {
								state[57]++;
								if(state[57]==3) {
									state[39]+=3;
								}
							}
							else if((state[30]==state[36])&&(((state[44]==1)&&(state[45]>=3)&&(state[45]<6))||((state[44]==2)&&(state[45]>=4)&&(state[45]<16))||((state[44]==3)&&(state[45]>=4)&&(state[45]<32)))) {
								state[45]++;
								state[57]++;
								if(((state[44]==1)&&(state[45]!=6))||((state[44]==2)&&(state[45]!=16))||((state[44]==3)&&(state[45]!=32))) {
									state[39]+=3;
								}
							}
							if((state[44]==1)&&(state[45]==6)) {
								points+=5000;
							}
							else if((state[44]==2)&&(state[45]==16)) {
								points+=10000;
							}
							else if((state[44]==3)&&(state[45]==32)) {
								// Reaching the highest limit adds extra lives, and sets state[47]
								// so that this scoring batch does not also grant the regular extra
								// life.
								points+=100000;
								if(((state[3]+points)%5000)>=20000) state[2]+=4;
								else state[2]+=3;
								state[47]=1;
							}
						}
						else {
							points=300;
							state[15]=56+8;
						}
					}
					// Popup counter 50; paint draws the popup only while it is below 44, so it
					// appears after a short delay.
					state[14]=50;
					state[16]=enemyX[e]+1;
					state[17]=enemyY[e]+5;
				}
			}
			if(enemyType[e]==3) {
				// A boss kill stops enemy bombs for 120 calls.
				state[9]=120;					// pause enemy fire
			}
			// Credits the leader so a boss with two fallen followers becomes worth 800.
			if(enemyLinked[e]!=0) {
				enemyKills[enemyLeader[e]]++;
			}
			enemyState[e]=7;
			enemyTimer[e]=0;
			return points;
		}
		/**
		 * Recycles an enemy: it returns a living one to its entry path, or spawns a new one into
		 * the same index while the round quota allows, otherwise leaves it idle.
		 */
		private void resetEnemy(int e) {
			// On bonus rounds every reset counts as a removal, so divers never return to
			// formation; a finished escort sequence (3) is re-armed to 0.
			if(state[44]!=0) {
				enemyState[e]=7;
				if(state[41]==3) state[41]=0;
			}
			if(enemyState[e]==7) {
				slotOwner[enemySlot[e]]=0;
				enemySlot[e]=8;
			}
			int se;
			// A living, non-exploding enemy, such as a diver that left the screen, keeps its slot
			// and re-enters from above.
			if((enemyState[e]!=7)&&(enemyState[e]!=0)) enemyState[e]=1;
			else if((state[36]<state[39])&&(state[0]!=4)&&(state[0]!=7)) {
				int typeBits=waveInfo[roundWave[state[42]]][0];
				// Round 1 spawns type 0 apart from the fourth spawn, which is type 1.
				if(state[1]==1) {
					if(state[36]==3) enemyType[e]=1;
					else enemyType[e]=0;
				}
				else if((typeBits>=8)&&(state[41]==0)&&((state[44]!=0)||(state[36]==4))) {
					if((enemyState[0]+enemyState[1]+enemyState[2])!=7) {
						enemyState[e]=0;
						return;
					}
					// After a boss, state[41] counts 1→2→3 while the next two spawns are made
					// escorts (type 2).
					enemyType[e]=3;
					state[41]=1;
					state[38]++;
				}
				else if((state[41]==1)||(state[41]==2)) {
					enemyType[e]=2;
					state[41]++;
				}
				else {
					// Random types are retried until the mask allows one; every waveInfo mask has
					// one of bits 0..2 set, which this loop needs to end.
					do{
						enemyType[e]=Math.abs(random.nextInt())%3;
					}while((typeBits&(1<<enemyType[e]))==0);
				}
				// Curve frequency per type for the case 5 rotation.
				if(enemyType[e]==0) enemyStep[e]=4;
				else if(enemyType[e]==1) enemyStep[e]=7;
				else enemyStep[e]=5;
				enemyBaseSprite[e]=enemyType[e]*14;
				boolean selected;
				// Slot choice: bosses take 5 or 6. Escorts of a slotted boss take slots 1..3 when
				// the boss is in 6 (0..2 otherwise), or, with slots 0..3 empty and for three of
				// four random values, only the middle slot. Others take 0..3. Draws repeat until
				// no other enemy holds the slot.
				do {
					int firstSlot=0;
					int slotCount=0;
					if(enemyType[e]==3) {
						firstSlot=5;
						slotCount=2;
					}
					else if((enemyType[e]==2)&&((slotOwner[5]!=0)||(slotOwner[6]!=0))) {
						if(slotOwner[6]!=0) firstSlot=1;
						if((slotOwner[0]==0)&&(slotOwner[1]==0)&&(slotOwner[2]==0)&&(slotOwner[3]==0)
							&&((random.nextInt()%4)!=0)) {
							slotCount=1;
							firstSlot++;
						}
						else slotCount=3;
					}
					else slotCount=4;
					se=firstSlot+(Math.abs(random.nextInt())%slotCount);
					selected=true;
					for(int j=0;j<3;j++) {
						if(j!=e) {
							if(enemySlot[j]==se) selected=false;
						}
					}
				}while(selected==false);
				enemySlot[e]=se;
				slotOwner[enemySlot[e]]=e+1;
				enemyFlags[e]=0;
				enemyEscorts[e]=0;
				enemyKills[e]=0;
				enemyLinked[e]=0;
				enemyLeader[e]=0;
				state[36]++;
				enemyState[e]=1;
			}
			else enemyState[e]=0;
			// The round's last enemy always loops. Boss-wave escorts never do, and other enemies
			// do at random on waves whose waveInfo[1] is 1, more often in later rounds.
			if(state[30]==(state[39]-1)) {
				enemyFlags[e]|=1;
			}
			else if((enemyType[e]>=2)&&(waveInfo[roundWave[state[42]]][0]>=8)) {
				enemyFlags[e]&=254;
			}
			else if((shotChance[roundDifficulty[state[42]]][3]>8)||((waveInfo[roundWave[state[42]]][1]==1)&&((Math.abs(random.nextInt())%8)<state[1]))) {
				enemyFlags[e]|=1;
			}
			// During the start sequence entries are delayed by 100 timer units and placed 100 px
			// higher, so the formation fills in after the start label.
			if(state[0]==3) se=100;
			else se=0;
			enemyTimer[e]=34+se;
			// The enemy spawns above its slot column, hidden by its own height (17 px, or 33 for a
			// boss).
			enemyX[e]=state[22]+((1+enemySlot[e]%4)<<8);
			if(enemyType[e]==3) {
				enemyY[e]=(-33-se)<<4;
				enemyEscorts[e]=0;
				enemyKills[e]=0;
			}
			else enemyY[e]=(-17-se)<<4;
			enemySprite[e]=6+enemyType[e]*14;
			enemyPrevState[e]=enemyState[e];
		}
		/**
		 * Advances one frame of the phase machine, draws the frame, then plays any sound requested
		 * during it. It is synchronized with the key handlers so input and state changes do not
		 * interleave.
		 */
		public synchronized void paint(Graphics g) {
			frameCount++;
			g.setFont(font);
			if(state[5]>=10) {								// Playing Screen
				byte [] buf=new byte[9];
				try {
					// On the title, the start key is ignored for the first second (scoreTimeout)
					// after entering the wait state.
					if(state[0]==2) {						// wait key for start
						now=System.currentTimeMillis();
						state[1]=0;
						state[47]=0;
						if((now-titleStart)>=1000L) scoreTimeout=true;
					}
					else if((state[33]==0)&&(state[0]==3))	{	// StartingGame
						// startGame sets the counter to 12, and after six frames the field is
						// cleared and the first enemies are spawned.
						if(state[34]==6) {
							state[51]=0;
							state[49]=((screenWidth-16)/2)<<4;
							state[50]=floorRow<<4;
							state[52]=54;
							state[54]=state[49]+8*16;
							state[55]=state[50]-4*16;
							state[56]=0;
							state[45]=0;
							state[30]=0;
							state[36]=0;
							state[41]=0;
							for(int i=0;i<8;i++) slotOwner[i]=0;
							for(int i=0;i<3;i++) {
								enemyState[i]=0;
								enemySlot[i]=8;
								resetEnemy(i);
							}
							for(int i=0;i<9;i++) bombs[i<<2]=0;
						}

						if(enemyState[0]==2) {							// first enemy in formation: put the player on the field
							state[2]--;
							resetInput();
							state[51]=1;
							state[0]=8;
							state[34]=29;
						}
						else {
							updateEnemies();
							updateEnemies();
						}
						state[34]--;
					}
					else if((state[33]==0)&&(state[5]!=5)) {
						processInput();
						if((state[0]==6)||(state[0]==7)) {
							updateEnemies();
							updateEnemies();
							boolean gameOver=true;
							if(state[0]==6) {
								// Lives fall to -1 only when the last ship is lost, which moves
								// play into phase 7, out of lives.
								if(state[2]==-1) {
									state[0]=7;
									state[34]=0;
								}
								else if(((state[44]==0)&&(state[30]>=state[39]))||
									((state[44]!=0)&&(state[38]>=state[45]))) {
									for(int i=0;i<3;i++) {
										if(enemyState[i]!=0) gameOver=false;
									}
									if(gameOver==true) {
										state[0]=5;
										state[34]=40;
									}
								}
							}
							else if(state[0]==7) {
								// Phase 7 counts up while no popup is flashing. After four frames
								// with no active divers and no bombs, it turns into game over with
								// a 30-frame counter.
								if(flashing==false) state[34]++;
								if(state[34]<4) gameOver=false;
								for(int i=0;i<3;i++) {
									if((enemyState[i]!=0)&&(enemyState[i]!=2)) gameOver=false;
								}
								for(int i=0;i<9;i++) {
									if(bombs[i<<2]!=0) gameOver=false;
								}
								if(gameOver==true) {
									state[0]=4;
									state[34]=30;
								}
							}
						}
						else if((state[0]==5)||(state[0]==8)) {
							// Phases 5 and 8 count down while nothing flashes. Phase 5 starts at
							// 40, so the round number rises at 30 after ten frames, and the ROUND
							// text shows below 30. Phase 8 starts at 29 and never passes 30, so a
							// respawn keeps the round.
							if(state[2]==-1) {
								state[0]=7;
								state[34]=0;
							}
							updateEnemies();
							updateEnemies();
							if(flashing==false) state[34]--;
							if(state[34]==0) {
								// A cleared round resets the kill, spawn and boss counters and
								// spawns the next wave before play resumes.
								if(state[0]==5) {
									state[30]=0;
									state[36]=0;
									state[41]=0;
									state[38]=0;
									for(int i=0;i<3;i++) resetEnemy(i);
								}
								state[0]=6;		// Playing state
								// Bonus targets start at 3 for kind 1 and 4 otherwise; scoreEnemy
								// counts up from there.
								if(state[44]!=0) {
									if(state[44]==1) {
										state[45]=3;
										state[57]=0;
									}
									else {
										state[45]=4;
										state[57]=0;
									}
								}
								else {
									state[45]=0;
								}
							}
							else if(state[34]==30) {
								state[1]++;
							}
						}
						else if(state[0]==4) {						// GAme Over State
							updateEnemies();
							updateEnemies();
							// Game over runs 30 frames. On its first frame the last score is saved
							// and the best score updated, and at zero the title wait screen
							// returns.
							if(state[34]==0) {
								state[0]=2;							// set wait state
								inputBits=0;
								enemyState[0]=0;
								enemyState[1]=0;
								enemyState[2]=0;
								titleStart=System.currentTimeMillis();
								scoreTimeout=false;
							}
							else if(state[34]==(5*6)) {
								state[59]=state[3];
								try {
									store=RecordStore.openRecordStore("Galaxian",true);
									// Big-endian encoding, the inverse of the constructor's
									// decode, into record 3 (last score) and, below, record 2
									// (best score).
									buf[0]=(byte)((state[59]&0xff000000)>>24);
									buf[1]=(byte)((state[59]&0xff0000)>>16);
									buf[2]=(byte)((state[59]&0xff00)>>8);
									buf[3]=(byte)(state[59]&0xff);
									store.setRecord(3,buf,0,4);
									store.closeRecordStore();
								}
								catch(RecordStoreException e) {
								}
								if(state[32]<state[3]) {
									state[32]=state[3];
									System.gc();
									try {
										store=RecordStore.openRecordStore("Galaxian",true);
										buf[0]=(byte)((state[32]&0xff000000)>>24);
										buf[1]=(byte)((state[32]&0xff0000)>>16);
										buf[2]=(byte)((state[32]&0xff00)>>8);
										buf[3]=(byte)(state[32]&0xff);
										store.setRecord(2,buf,0,4);
										store.closeRecordStore();
									}
									catch(RecordStoreException e) {
									}
									state[40]=1;
								}
							}
							state[34]--;
						}
					}
					// This sleep, inside paint, sets the frame pacing for the run loop.
					Thread.sleep(15);
				}
				catch(Exception e) {
					System.out.println("MAIN:"+e.toString());
					e.printStackTrace();
					state[5]=1;							// error state
					message=e.toString();
					repaint();
				}

				g.setColor(state[10]);
				g.fillRect(0,0,state[24],state[25]);

				// Each frame the star offset grows by 256, which moves every star down one pixel
				// because y is the high byte.
				state[18]=(state[18]+256)&0xffff;
				// A fixed seed makes the same 100 shift-and-xor values each frame, so stars keep
				// their positions and only scroll. A star is drawn only when bits 0 and 11 of its
				// position differ.
				int p=1234;
				for(int i=100;i>0;i--) {
					if((p&1)!=1) p=((p)>>1)^0x9c00;
					else p>>=1;
					int px=(state[18]+p)&0xffff;
					if(((px&0x801)!=0)&&((px&0x801)!=0x801)) {
						int y=px>>8;
						int x=px&0xff;
						if((x<(screenWidth))&&(y<state[25])) {
							g.setColor(palette[(x)&0xf]);
							g.drawLine(x,y,x,y);
						}
					}
				}

				if(state[0]!=2) {						// not wait screen
					for(int i=2;i>=0;i--) {
						if(enemyState[i]!=0) {
							drawSprite(g,enemySprite[i],enemyX[i]>>4,enemyY[i]>>4);
						}
					}

					if(state[0]==4) {
						drawSprite(g,66,(state[24]-32)>>1,screenHeight/2-8);				// game over label
					}
					else if((state[0]==3)&&(state[34]>=0)) {
						drawSprite(g,67,(state[24]-40)>>1,screenHeight/2-8);				// start label
					}
					else {
						for(int i=8;i>=0;i--) {
							int pos=i<<2;
							if(bombs[pos]!=0) {
								pos++;
								g.setColor(state[12]);
								g.drawLine(bombs[pos]>>4,bombs[pos+1]>>4,bombs[pos]>>4,(bombs[pos+1]>>4)+3);
							}
						}
						if(state[51]!=0) {								// Player Ship
							// The 16-px ship is drawn at its position, while 32-px explosion
							// frames (58+) are shifted 8 px up-left to stay centred.
							if(state[52]<54+4) drawSprite(g,state[52],state[49]>>4,state[50]>>4);
							else drawSprite(g,state[52],(state[49]>>4)-8,(state[50]>>4)-8);
							if((state[52]<54+4)||(state[56]!=0)) {
								g.setColor(state[13]);
								g.drawLine(state[54]>>4,state[55]>>4,state[54]>>4,(state[55]>>4)+4);
							}
						}
						if((state[14]<44)&&(state[14]>0)) {
							drawSprite(g,state[15],state[16]>>4,state[17]>>4);
						}
					}
					g.setColor(state[13]);
					if(((state[0]==5)||(state[0]==8))&&(state[34]<30)) {
						String msg="ROUND "+state[1];
						g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,screenHeight/2-8,Graphics.TOP|Graphics.LEFT);
					}
					// While the ship is off the field, its reserve life is still shown, except
					// when starting, out of lives or in game over.
					int livesShown=state[2];
					if((state[0]!=3)&&(state[0]!=7)&&(state[0]!=4)&&(state[51]!=1)) livesShown++;
					for(int i=0;i<livesShown;i++) {
						drawSprite(g,81,i*7,screenHeight-8-font.getHeight()-2);
					}
					// The right-most digit is always a drawn 0, then the digits of score/10 go
					// leftwards. 1230 shows 0, 3, 2, 1 and reads "1230", while 0 shows just "0".
					int px=state[24]-1*10;
					drawSprite(g,71,px,1);
					int score=state[3];
					score/=10;
					while(score!=0) {
						int c=score%10;
						px-=8;
						drawSprite(g,71+c,px,1);
						score/=10;
					}
					// Rounds show as small flags for units and wide flags for tens, fixed at 4
					// tens and 8 units beyond round 48.
					px=state[24];
					int c=state[1]%10;
					if(state[1]>48) c=8;
					for(int i=0;i<c;i++) {
						px-=6;
						drawSprite(g,68,px,screenHeight-8-font.getHeight()-2);
					}
					c=state[1]/10;
					if(state[1]>48) c=4;
					for(int i=0;i<c;i++) {
						px-=11;
						drawSprite(g,69,px,screenHeight-8-font.getHeight()-2);
					}
					// Pause box, sized to the label plus 4 px and centred.
					if(state[33]!=0) {
						String msg=pauseLabel;
						g.setColor(0,0,255);
						g.fillRect((state[24]-(font.charsWidth(msg.toCharArray(),0,msg.length())+4))/2,screenHeight/2-1+3,font.charsWidth(msg.toCharArray(),0,msg.length())+4,font.getHeight()+4);
						g.setColor(255,255,255);
						g.drawRect((state[24]-(font.charsWidth(msg.toCharArray(),0,msg.length())+4))/2,screenHeight/2-1+3,font.charsWidth(msg.toCharArray(),0,msg.length())+4,font.getHeight()+4);
						g.setColor(state[13]);
						g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))/2+1,screenHeight/2+2+3,Graphics.TOP|Graphics.LEFT);
					}
				}
				else {
					// Title wait screen: logo, sound state, last and best score, the chosen start
					// round, then the footer sprite.
					int y=5;
					drawSprite(g,83,(state[24]-120)/2,y);		// Logo
					y+=6+32;
					// sound state
					String msg;
					if(state[27]!=0) {
						msg="[*]SOUND (ON)";
					}
					else {
						msg="[*]SOUND (OFF)";
					}
					int px=(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1;
					g.setColor(0xffff);
					g.drawString(msg,px,y,Graphics.TOP|Graphics.LEFT);
					g.setColor(state[13]);
					y+=state[28]+6;
					msg="LAST SCORE "+state[59];
					g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,y,Graphics.TOP|Graphics.LEFT);
					y+=state[28]+6;
					msg="HI SCORE "+state[32];
					g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,y,Graphics.TOP|Graphics.LEFT);
					y+=state[28]+6;

					if((stage11Flag==1)||(stage21Flag==1)||(stage31Flag==1)) {
						String str;
						if(stage11Flag==1) {
							str="ROUND11";
						}
						else if(stage21Flag==1) {
							str="ROUND21";
						}
						else {
							str="ROUND31";
						}
						px=(state[24]-font.charsWidth(str.toCharArray(),0,str.length()))>>1;
						g.setColor(0xffff);
						g.drawString(str,px,y,Graphics.TOP|Graphics.LEFT);
					}
					y+=state[28]+4;
					drawSprite(g,82,(state[24]-73)/2,y);
				}
				if(state[27]!=0)
					drawSprite(g,70,1,1);
			}
			else {											// error, title and help screens
				g.setColor(state[10]);
				g.fillRect(0,0,state[24],state[25]);
				g.setColor(state[11]);
				if(state[5]==1) {
					int x=0,y=15;

					int len=message.length();
					int ofs2;
					int start=0;
					char [] carray=new char[len];
					message.getChars(0,len,carray,0);
					// error text in rows of up to 16 characters
					while(len>0) {
						// Error text is cut into rows of up to 16 characters.
						ofs2=start+(len<16?len:16);
						g.drawChars(carray,start,ofs2-start,x,y,Graphics.TOP|Graphics.LEFT);
						len-=ofs2-start;
						start=ofs2;
						y+=state[28]+1;
					}
				}
				else if(state[5]==2) {
					// The version appears only while '#' is held on the title, set and cleared by
					// the key handlers.
					if(versionShown)
						g.drawString("1.0.7",state[24]-1,state[25]-1,Graphics.BOTTOM|Graphics.RIGHT);
					g.setColor(state[11]);
					int y=(screenHeight-state[28]*10);
					y+=state[6]-2;
					String msg="Galaxian Mini";
					g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,y,Graphics.TOP|Graphics.LEFT);
					y+=state[28]*5+1;
					msg="(C)1979,2003";
					g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,y,Graphics.TOP|Graphics.LEFT);
					y+=state[28]+1;
					msg="(C) NAMCO LTD.";
					g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,y,Graphics.TOP|Graphics.LEFT);
					y+=state[28]+1;
					msg="ALL RIGHTS RESERVED";
					g.drawString(msg,(state[24]-font.charsWidth(msg.toCharArray(),0,msg.length()))>>1,y,Graphics.TOP|Graphics.LEFT);
					// Counted only here, which run's loading loop relies on.
					introFrames++;
				}
				else if(state[5]==3) {
					g.setColor(0);
					int max=getWidth();
					g.fillRect(0,0,max,getHeight());
					g.setColor(0xffffff);
					String msg="３０日経ったため有効期限が切れておりますので、再ダウンロードして下さい。";
					int len=msg.length();
					int len3=msg.length();
					int start=0;
					int ofs2=0;
					int ofs=0;
					char [] carray=new char[len];
					msg.getChars(0,len,carray,0);
					int chh=font.getHeight()+1;
					// wrap the text to the screen width
					while(len>0) {
						// Adds characters one at a time until the next would exceed the screen
						// width or the text ends.
						do{
							ofs2++;
							if(max<font.charsWidth(carray,start,ofs2-start)) {
								ofs2--;
								break;
							}
							else if(ofs2==len3) break;
						}while(true);
						g.drawChars(carray,start,ofs2-start,0,ofs,Graphics.TOP|Graphics.LEFT);
						len-=ofs2-start;
						start=ofs2;
						ofs+=chh;
					}
				}
				else if(state[5]==5) {
					// Opening help during a game also pauses it.
					if((state[0]!=2)) {
						state[33]=1;
					}
					// At most one scroll step per frame; the key handlers only set a flag when
					// none is waiting.
					keyScrollFlags&=3;
					switch(keyScrollFlags) {
					case 1:
						state[58]--;
						keyScrollFlags=0;
						break;
					case 2:
						state[58]++;
						keyScrollFlags=0;
						break;
					default:
						break;
					}
					for(int i=0;i<state[25]/15;i++) {
						// The key handlers keep state[58] between 0 and maxHelpScroll, so
						// state[58]+i stays inside the wrapped array.
						String msg=helpLines[state[58]+i];
						if(msg.indexOf("%CENTER%")==0) {
							g.drawString(msg.substring("%CENTER%".length()),(state[24]-font.stringWidth(msg.substring("%CENTER%".length())))/2,12+i*15,Graphics.TOP|Graphics.LEFT);
						}
						else g.drawString(msg,2,12+i*15,Graphics.TOP|Graphics.LEFT);
					}
				}
			}
			// White soft-key bar whose labels follow the screen, phase and pause state.
			if((state[5]==5)||(state[5]>=10)) {
				g.setColor(0xffffff);
				g.fillRect(0,state[25]-font.getHeight()-2,state[24],state[25]);
				String leftLabel,rightLabel;
				if(state[5]==5) {
					leftLabel="";
					rightLabel=menuLabel;
				}
				else if(state[0]==2) {
					leftLabel=startLabel;
					rightLabel=helpLabel;
				}
				else if(state[33]==0) {
					leftLabel=pauseLabel;
					rightLabel=helpLabel;
				}
				else {
					leftLabel=resumeLabel;
					rightLabel=helpLabel;
				}

				g.setColor(0);
				g.drawString(leftLabel,2,state[25]-font.getHeight(),Graphics.TOP|Graphics.LEFT);
				g.drawString(rightLabel,state[24]-font.charsWidth(rightLabel.toCharArray(),0,rightLabel.length())-1,state[25]-font.getHeight(),Graphics.TOP|Graphics.LEFT);
			}
			state[37]++;
			// Plays the strongest sound requested during this frame, then clears the request.
			if((pendingSound!=soundPriority.length)&&(pendingSound<soundPriority.length)) {
				playSound(pendingSound);
				pendingSound=soundPriority.length;
			}
		}
		/**
		 * Shows one sheet frame by clipping to its size and offsetting the whole sheet, then
		 * restores a full-screen clip.
		 */
		public void drawSprite(Graphics g,int spriteNum,int x,int y) {
			g.setClip(x,y,frameRects[spriteNum][2],frameRects[spriteNum][3]);
			g.drawImage(spriteSheet,x-frameRects[spriteNum][0],y-frameRects[spriteNum][1],Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,state[24],state[25]);
		}
		public synchronized void keyPressed(int keyCode) {
			// Left soft key starts a game from the wait screen, and otherwise toggles pause except
			// at game over, silencing any sound.
			if((keyCode==FullCanvas.KEY_SOFTKEY1)&&(state[5]!=5)) {
				if(state[0]==2) {
					startGame();
				}
				else if((state[0]!=4)) {
					state[33]^=1;
					try {
						if(sound!=null) {
							sound.stop();
							sound.release();
						}
					}
					catch(Exception e) {
					}
					soundIndex=soundPriority.length;
				}
			}
			// Right soft key leaves help at the top of the text, or opens it outside game over and
			// loading.
			if((keyCode==FullCanvas.KEY_SOFTKEY2)) {
				if(state[5]==5) {
					state[58]=0;
					state[5]=10;				// to play screen
				}
				else if((state[0]!=4)&&(state[0]!=1)) {
					state[5]=5;					// to help screen
					try {
						if(sound!=null) {
							sound.stop();
							sound.release();
						}
					}
					catch(Exception e) {
					}
					soundIndex=soundPriority.length;
				}
			}
			if(state[5]!=5) {
				if((state[5]==2)&&(keyCode==Canvas.KEY_POUND)) {
					versionShown=true;
				}
				if((keyCode==Canvas.KEY_STAR)&&(state[0]!=1)) {
					state[27]^=1;
					if(state[27]==0) {
						try {
							if(sound!=null) {
								sound.stop();
								sound.release();
							}
						}
						catch(Exception e) {
						}
					}
				}
				else if((keyCode==0)) {
					return;
				}
				int action=getGameAction(keyCode);
				// Movement and fire are queued only in active play phases (6, 8, 5), unpaused,
				// with the ship alive.
				if(((state[0]==6)||(state[0]==8)||(state[0]==5))&&(state[33]==0)&&(state[51]==1)) {
					if((action==Canvas.LEFT)||(keyCode==Canvas.KEY_NUM1)||(keyCode==Canvas.KEY_NUM4)) {
						if(state[49]>0) {
							if(keyCode!=FullCanvas.KEY_SOFTKEY1) {
								queueInput(2);
							}
						}
					}
					if((action==Canvas.RIGHT)||(keyCode==Canvas.KEY_NUM2)||(keyCode==Canvas.KEY_NUM3)||(keyCode==Canvas.KEY_NUM5)||(keyCode==Canvas.KEY_NUM6)) {
						if(state[49]<((screenWidth-16)<<4)) {
							queueInput(1);
						}
					}
					if((action==Canvas.FIRE)||(keyCode==Canvas.KEY_NUM0)||(keyCode==Canvas.KEY_NUM8)||(keyCode==Canvas.KEY_NUM9)||(keyCode==Canvas.KEY_POUND)) {
						// Key 5 moves right; it is kept from firing when the phone maps it to
						// FIRE.
						if(keyCode!=Canvas.KEY_NUM5)
							queueCommand(1);
					}
				}
				// On the title, 1/2/3 toggle a start at round 11/21/31; choosing one clears the
				// others.
				if(state[0]==2) {
					if(keyCode==Canvas.KEY_NUM1){
						stage11Flag^=1;
						stage21Flag=0;
						stage31Flag=0;
					}
					else if(keyCode==Canvas.KEY_NUM2){
						stage21Flag^=1;
						stage11Flag=0;
						stage31Flag=0;
					}
					else if(keyCode==Canvas.KEY_NUM3){
						stage31Flag^=1;
						stage11Flag=0;
						stage21Flag=0;
					}
				}
			}
			else {		// help screen
				// Help scrolling, ignored at either end.
				if((keyCode==FullCanvas.KEY_UP_ARROW)&&(state[58]>0)) {
					if(keyScrollFlags==0) keyScrollFlags|=1;
				}
				if((keyCode==FullCanvas.KEY_DOWN_ARROW)&&(state[58]<maxHelpScroll)) {
					if(keyScrollFlags==0) keyScrollFlags|=2;
				}
			}
		}
		public synchronized void keyRepeated(int keyCode) {
			if(keyCode==0) return;
			if(state[5]==5) {
				if((keyCode==FullCanvas.KEY_UP_ARROW)&&(state[58]>0)) {
					if(keyScrollFlags==0) keyScrollFlags|=1;
				}
				if((keyCode==FullCanvas.KEY_DOWN_ARROW)&&(state[58]<maxHelpScroll)) {
					if(keyScrollFlags==0) keyScrollFlags|=2;
				}
			}
		}
		/**
		 * Releasing a direction key queues a release code, and at a screen edge it also clears
		 * moving.
		 */
		public synchronized void keyReleased(int keyCode) {
			if((state[5]==2)&&(keyCode==Canvas.KEY_POUND)) {
				versionShown=false;
			}
			if(keyCode==0) return;
			if(((state[0]==6)||(state[0]==8)||(state[0]==5))&&(state[33]==0)&&(state[51]==1)) {
				int action=getGameAction(keyCode);
				if((action==Canvas.LEFT)||(keyCode==Canvas.KEY_NUM1)||(keyCode==Canvas.KEY_NUM4)) {
					if(moving==true) {
						queueInput(-2);
						if(state[49]<=0) {
							moving=false;
						}
					}
				}
				if((action==Canvas.RIGHT)||(keyCode==Canvas.KEY_NUM2)||(keyCode==Canvas.KEY_NUM3)||(keyCode==Canvas.KEY_NUM5)||(keyCode==Canvas.KEY_NUM6)) {
					if(moving==true) {
						queueInput(-1);
						if(state[49]>=((screenWidth-16)<<4)) {
							moving=false;
						}
					}
				}
			}
		}
		/**
		 * Drops the code when the tail slot is still unread.
		 */
		public void queueInput(int keyAction) {
			if(inputQueue[inputTail]==0) {
				inputQueue[inputTail]=keyAction;
				inputTail=(inputTail+1)&0xf;			// queue size of 16
			}
		}
		/**
		 * Takes fire only while no shot is in flight and the slot is empty, so presses during a
		 * shot are lost.
		 */
		public void queueCommand(int commandId) {
			if((commandQueue[commandTail]==0)&&(state[56]==0)) {
				commandQueue[commandTail]=commandId;
			}
		}
		/**
		 * Consumes at most one queued code per call (once per frame) and turns it into
		 * moveLeft/moveRight and the held-direction bits.
		 */
		public void processInput() {
			if(inputQueue[inputHead]!=0) {
				switch(inputQueue[inputHead]) {
				case -1:		// release right
					inputBits&=~1;
					moveRight=moveLeft=0;
					break;
				case -2:		// release left
					inputBits&=~2;
					moveLeft=moveRight=0;
					break;
				case 1:			// press right
					inputBits|=1;
					moveRight=1;
					moveLeft=0;
					break;
				case 2:			// press left
					inputBits|=2;
					moveLeft=1;
					moveRight=0;
					break;
				}
				inputQueue[inputHead]=0;
				inputHead=(inputHead+1)&0xf;			// queue size of 16
			}
			switch(inputBits) {
			case 1:		// right
				if(moving==false) {
					moving=true;
				}
				break;
			case 2:		// left
				if(moving==false) {
					moving=true;
				}
				break;
			}
		}
		public void processCommands() {
			if(commandQueue[commandHead]!=0) {
				switch(commandQueue[commandHead]) {
				case 1:
					fireRequest=1;
					break;
				}
				commandQueue[commandHead]=0;
			}
		}
		/**
		 * Does nothing within the first second on the title. A chosen stage start gives round
		 * 11/21/31 with 5000/10000/15000 points and four lives; otherwise round 1 with three
		 * lives.
		 */
		public void startGame() {
			if(scoreTimeout!=false) {
				if(stage11Flag!=0) {
					state[1]=11;
					state[3]=5000;
					state[2]=4;
				}
				else if(stage21Flag!=0) {
					state[1]=21;
					state[3]=10000;
					state[2]=4;
				}
				else if(stage31Flag!=0) {
					state[1]=31;
					state[3]=15000;
					state[2]=4;
				}
				else {
					state[1]=1;
					state[3]=0;
					state[2]=3;
				}
				state[33]=0;
				state[34]=12;		// start sequence counter
				state[0]=3;
				requestSound(0);
			}
		}
		/**
		 * Clears queued movement and held directions so that a new ship does not keep moving.
		 */
		public void resetInput() {
			for(int i=0;i<16;i++) inputQueue[i]=0;
			inputBits=0;
			moveLeft=moveRight=0;
		}
		/**
		 * Rebuilds helpLines as lines no wider than the screen minus 4 px, splitting at spaces.
		 * Wrapped parts keep the original indent and the %CENTER% marker.
		 */
		public void wrapHelpText() {
			Vector temp=new Vector(0,1);
			String msg;
			int offset;
			int offset2;
			String prefix;
			boolean endlineFlag;
			int width=getWidth()-4;
			for(int i=0;i<helpLines.length;i++) {
				endlineFlag=false;
				if(helpLines[i].indexOf("%CENTER%")==0) msg=helpLines[i].substring("%CENTER%".length());
				else msg=helpLines[i];
				msg=msg.trim();
				prefix="";
				while(msg.indexOf("%INDENT%")==0) {
					msg=msg.substring("%INDENT%".length());
					prefix+=" ";
				}
				msg=prefix+msg;
				while(endlineFlag==false) {
					offset2=-1;
					if((font.stringWidth(msg)>width)&&(msg.indexOf(" ",0)!=-1)) {
						int lastOffset;
						boolean dloop=false;
						offset=0;
						// split at the last space that still fits
						while(dloop==false) {
							// lastOffset trails one past the previous space, so it ends as the
							// index of the last space that fits. If even the first word is too
							// wide, the split falls at the first space and that line overflows.
							lastOffset=offset-1;
							offset=msg.indexOf(" ",offset);
							if((offset!=-1)&&(font.stringWidth(msg.substring(0,offset))<=width)) {offset++;}
							else {
								dloop=true;
								offset2=(lastOffset!=-1?lastOffset:offset);
							}
						}
					}
					if(offset2==-1) {
						temp.addElement((helpLines[i].indexOf("%CENTER%")!=0?"":"%CENTER%")+msg);
						endlineFlag=true;
					}
					else {
						temp.addElement((helpLines[i].indexOf("%CENTER%")!=0?"":"%CENTER%")+msg.substring(0,offset2));
						// Continuation lines start with the same indent as the first part.
						msg=prefix+msg.substring(offset2+1);
					}
				}
			}
			helpLines=new String[temp.size()];
			for(int i=0;i<temp.size();i++) {
				helpLines[i]=(String)temp.elementAt(i);
			}
		}
	}
}
