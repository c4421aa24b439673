import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator's Headless mode, in the tests' own class loader, and presses its keys.
final class Phone {
	static final int SELECT = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	
	private static Graphics screen;
	// Whether the boot loading screen had a promo image to show.
	static boolean teaserSeen;
	
	// Starts a new GameMIDlet, with an empty RecordStore, and waits for the language picker.
	static void start(String... extra) throws Exception {
		// The system class loader makes the game's statics the ones the tests read. Memory RMS
		// starts each game empty. 240x304 matches the loading screen layout.
		String[] args = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "304" };
		String[] all = new String[args.length + extra.length + 1];
		
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		all[all.length - 1] = "GameMIDlet";
		
		// The wait below lasts until a new MIDlet has replaced this one.
		Object previous = GameUtil.midlet;
		
		// one phone runs one game: what the last one cached goes
		set(PromoScreen.class, "menuTitle", null);
		teaserSeen = false;
		
		// the boot loading screen may come and go while the emulator starts
		Thread watcher = new Thread() {
			public void run() {
				// This runs until the title screen is current and the teaser has been cleared.
				while(!(BaseScreen.current instanceof TitleScreen) || BaseScreen.teaserImage != null) {
					teaserSeen |= BaseScreen.teaserImage != null;
					Thread.yield();
				}
			}
		};
		
		// Clearing current keeps a previous game's title screen from ending the wait early.
		BaseScreen.current = null;
		watcher.start();
		
		Headless.main(all);
		
		long end = System.currentTimeMillis() + 20000;
		
		// A non-null screenState means the title screen has set itself up.
		while(GameUtil.midlet == previous || !(BaseScreen.current instanceof TitleScreen) || get(BaseScreen.current, "screenState") == null) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not start");
			}
			
			Thread.sleep(20);
		}
		
		// Forces the first language, English.
		TitleScreen.languageIndex = 0;
		ticks(2);
	}
	
	// Goes from the language picker (English) and the sound prompt (on) to the main menu.
	static void toMenu() throws InterruptedException {
		press(SELECT, SELECT);
	}
	
	// Presses select until the level leaves its cutscene.
	static void skipCutscene() throws InterruptedException {
		for(int i = 0; i < 40 && ((GameScene)BaseScreen.current).loadPhase != 0; i++) {
			press(SELECT);
		}
	}
	
	// Waits until the game loop has run n more ticks, drawing the screen after each one as the canvas does.
	static void ticks(int n) throws InterruptedException {
		// This ends after n ticks, on quitting, or after 20 s, without failing.
		long target = GameUtil.ticks + n;
		long end = System.currentTimeMillis() + 20000;
		
		if(screen == null) {
			screen = Image.createImage(240, 304).getGraphics();
		}
		
		while(GameUtil.ticks < target && GameUtil.midlet != null && System.currentTimeMillis() < end) {
			long seen = GameUtil.ticks;
			
			while(GameUtil.ticks == seen && System.currentTimeMillis() < end) {
				Thread.sleep(2);
			}
			
			// ticks rises before the tick runs, so the wait lets it finish before drawing.
			Thread.sleep(8);
			BaseScreen.draw(screen);
		}
	}
	
	static void press(int... keyCodes) throws InterruptedException {
		for(int i = 0; i < keyCodes.length; i++) {
			GameMIDlet.Loop loop = (GameMIDlet.Loop)BaseScreen.canvas;
			
			loop.keyPressed(keyCodes[i]);
			// Each key is held for 2 ticks so at least one tick sees the press.
			ticks(2);
			loop.keyReleased(keyCodes[i]);
			ticks(2);
		}
	}
	
	static void hold(int keyCode, int tickCount) throws InterruptedException {
		GameMIDlet.Loop loop = (GameMIDlet.Loop)BaseScreen.canvas;
		
		loop.keyPressed(keyCode);
		ticks(tickCount);
		loop.keyReleased(keyCode);
		ticks(2);
	}
	
	// The title screen's state: 0 languages, 1 sound, 2 menu, 3 options, 5 help, 6 yes/no, 8 levels, 10/11 scores, 12 rogues, 13 promo.
	static int state() {
		return ((Number)get(BaseScreen.current, "screenState")).intValue();
	}
	
	// Reads a private field of an object, or a static one of a class.
	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
			
			while(true) {
				try {
					Field field = type.getDeclaredField(name);
					
					field.setAccessible(true);
					
					return field.get(owner instanceof Class ? null : owner);
				} catch(NoSuchFieldException e) {
					// This walks up the superclasses. A field that is found nowhere ends in an
					// AssertionError.
					type = type.getSuperclass();
				}
			}
		} catch(Exception e) {
			throw new AssertionError(e);
		}
	}
	
	// Starts the game with a JAD whose lines set these application properties.
	static void startWithJad(String lines) throws Exception {
		java.io.File jad = java.io.File.createTempFile("game", ".jad");
		java.io.FileWriter out = new java.io.FileWriter(jad);
		
		out.write(lines);
		out.close();
		jad.deleteOnExit();
		
		start("--propertiesjad", jad.getPath());
	}
	
	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		
		field.setAccessible(true);
		field.set(null, value);
	}
}
