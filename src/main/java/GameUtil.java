import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Shared statics: input, name entry, screen changes, saved data, texts, resources, drawing and maths.
public class GameUtil {
	public static MIDlet midlet;
	
	public static ArchiveLoader archive;
	public static Image counterIcon;
	
	public static TextBox font = TextBox.create("9", 0x00ffffff);
	public static StringBuffer textBuffer = new StringBuffer();
	public static StringBuffer helpText;
	
	public static byte language;
	
	public static int loadingTotal;
	public static int loadingStep;
	
	public static int offsetX;
	public static int offsetY;
	
	// Tick counter; the game loop advances it once a tick.
	public static long ticks;
	
	// Keys held now, pressed since the last tick, and pressed during the current tick.
	static int heldKeys;
	static int pendingKeys;
	static int pressedKeys;
	
	public static boolean scoreEditing;
	private static byte[] editName;
	private static int editColumn;
	
	private static boolean soundOn;
	
	// Language codes in language index order; texts live in a folder of each.
	static final String[] languages = { "en", "fr", "it", "de", "es", "pt" };
	private static String textFolder = "/en/";
	
	private static Random random = new Random();
	
	public static boolean wasPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}
	
	public static boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}
	
	public static void clearKeys() {
		heldKeys = 0;
		pendingKeys = 0;
		pressedKeys = 0;
	}
	
	// Starts editing a 3-letter name in place.
	public static void enterName(byte[] name) {
		editName = name;
		editColumn = 0;
		scoreEditing = true;
	}
	
	// Applies this tick's keys to the name being edited: up/down change the letter, left/right or fire move.
	public static void updateNameEntry() {
		if(!scoreEditing) {
			return;
		}
		
		// A 0 byte is an empty slot. Up from empty gives 'A' and down gives 'Z', and both wrap
		// between 'A' and 'Z'.
		int letter = editName[editColumn];
		
		if(wasPressed(2)) {
			letter = letter == 0 || letter == 'Z' ? 'A' : letter + 1;
		} else if(wasPressed(4)) {
			letter = letter == 0 || letter == 'A' ? 'Z' : letter - 1;
		}
		
		editName[editColumn] = (byte)letter;
		
		if(wasPressed(8) && editColumn > 0) {
			editColumn--;
		} else if(wasPressed(16 | 1) && letter != 0 && editColumn < editName.length - 1) {
			editColumn++;
		}
	}
	
	public static int cursorColumn() {
		return editColumn;
	}
	
	public static int nameLength(byte[] name) {
		int length = 0;
		
		// Stops at the first 0 byte, or at the array's end.
		while(length < name.length && name[length] != 0) {
			length++;
		}
		
		return length;
	}
	
	// Starts a new game at the given level.
	public static void startLevel(int levelIndex) {
		GameScene.score = 0;
		
		stopGame();
		
		BaseScreen.show(new LevelScreen(levelIndex));
	}
	
	// Back to the title screens, in the given state.
	public static void setState(byte state) {
		BaseScreen.show(new TitleScreen(state));
	}
	
	// Ends the current screen; the loading screen shows until the next one is loaded.
	public static void stopGame() {
		// Loading begins before unloading, so a paint during unload draws the loading screen and
		// not a screen whose resources are gone.
		BaseScreen.beginLoading();
		BaseScreen.current.unloadResources();
	}
	
	// Clears what a finished game left behind; the score stays for the high-score table.
	public static void resetSession() {
		counterIcon = null;
		GameScene.drawFlags = 0;
		scoreEditing = false;
		
		clearKeys();
	}
	
	public static void quitGame() {
		MIDlet ended = midlet;
		
		// Clearing midlet first makes the game loop, which compares against the MIDlet it started
		// with, stop.
		midlet = null;
		
		ended.notifyDestroyed();
	}
	
	public static void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch(Exception e) {}
	}
	
	public static void setSound(boolean on) {
		soundOn = on;
	}
	
	public static boolean isSoundOn() {
		return soundOn;
	}
	
	// Record 1: language and sound; 2: high scores and names; 3: progress.
	public static void saveSettings() {
		writeRecord(1, new byte[] { language, (byte)(soundOn ? 1 : 0) });
	}
	
	public static void saveScores() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		
		try {
			for(int i = 0; i < TitleScreen.highScores.length; i++) {
				out.writeInt(TitleScreen.highScores[i]);
				out.write(TitleScreen.highScoreNames[i]);
			}
		} catch(Exception e) {}
		
		writeRecord(2, bytes.toByteArray());
	}
	
	public static void commitScores() {
		saveScores();
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		
		try {
			for(int i = 0; i < GameScene.levelProgress.length; i++) {
				out.writeInt(GameScene.levelProgress[i]);
			}
		} catch(Exception e) {}
		
		writeRecord(3, bytes.toByteArray());
	}
	
	private static void writeRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("batrope", true);
			
			// Record ids start at 1 and addRecord hands out the next id, so empty records are
			// added until id exists. With an empty store and id 3, records 1 to 3 are added and 3
			// is then set. Any failure drops the write silently.
			while(store.getNumRecords() < id) {
				store.addRecord(null, 0, 0);
			}
			
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch(Exception e) {}
	}
	
	// Loads what saveSettings, saveScores and commitScores stored.
	public static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("batrope", true);
			int count = store.getNumRecords();
			
			// An empty placeholder record reads back as null in RecordStore and is skipped.
			byte[] data = count >= 1 ? store.getRecord(1) : null;
			
			if(data != null) {
				// Settings record: byte 0 is the language and byte 1 is sound.
				language = data[0];
				soundOn = data[1] != 0;
				TitleScreen.languageIndex = language;
			}
			
			data = count >= 2 ? store.getRecord(2) : null;
			
			if(data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				
				// Each entry is a 4-byte score followed by as many name bytes as highScoreNames[i]
				// holds, in saveScores' order. An exception stops reading, and what was not read
				// keeps its current value.
				for(int i = 0; i < TitleScreen.highScores.length; i++) {
					TitleScreen.highScores[i] = in.readInt();
					in.readFully(TitleScreen.highScoreNames[i]);
				}
			}
			
			data = count >= 3 ? store.getRecord(3) : null;
			
			if(data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				
				for(int i = 0; i < GameScene.levelProgress.length; i++) {
					GameScene.levelProgress[i] = in.readInt();
				}
			}
			
			store.closeRecordStore();
		} catch(Exception e) {}
	}
	
	public static void loadLanguage() {
		// language must be an index into languages.
		textFolder = "/" + languages[language] + "/";
	}
	
	// The strings of one section of a text file: a line "@N" starts section N, each line after it is one string.
	public static StringBuffer[] readStrings(String file, int section) {
		// The leading line break lets "@N" match on the first line, and the trailing "\n@" ends
		// the last section. For example, "@1\nA\nB\n@2\nC" becomes "\n@1\nA\nB\n@2\nC\n@", so
		// section 1 is {"A","B"} and section 2 is {"C"}.
		String text = "\n" + loadTextResource(textFolder + file).toString().trim() + "\n@";
		
		int begin = text.indexOf('\n', text.indexOf("\n@" + section + "\n") + 1) + 1;
		int end = text.indexOf("\n@", begin - 1);
		
		int count = 1;
		
		// One string per line break inside the section, plus one.
		for(int i = begin; i < end; i++) {
			if(text.charAt(i) == '\n') {
				count++;
			}
		}
		
		StringBuffer[] strings = new StringBuffer[count];
		
		for(int i = 0; i < count; i++) {
			int next = text.indexOf('\n', begin);
			
			strings[i] = new StringBuffer(text.substring(begin, next));
			
			begin = next + 1;
		}
		
		return strings;
	}
	
	// A whole section as one text, its lines kept apart by line breaks.
	public static StringBuffer readString(String file, int section) {
		StringBuffer[] lines = readStrings(file, section);
		StringBuffer text = new StringBuffer();
		
		for(int i = 0; i < lines.length; i++) {
			if(i > 0) {
				text.append('\n');
			}
			
			text.append(lines[i]);
		}
		
		return text;
	}
	
	// A whole UTF-8 resource, or null when it is absent.
	public static StringBuffer loadTextResource(String path) {
		try {
			InputStream in = GameUtil.class.getResourceAsStream(path);
			
			if(in == null) {
				return null;
			}
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int read;
			
			// read returns -1 at the end, which ends the loop.
			while((read = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, read);
			}
			
			in.close();
			
			return new StringBuffer(new String(bytes.toByteArray(), "UTF-8"));
		} catch(Exception e) {
			return null;
		}
	}
	
	public static InputStream openResource(String name) {
		return GameUtil.class.getResourceAsStream("/" + name);
	}
	
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch(Exception e) {
			return null;
		}
	}
	
	public static void releaseResources() {
		System.gc();
	}
	
	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}
	
	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
		// Only drawRegion applies the draw offset. setClip and fillTriangle take screen
		// coordinates.
		g.drawRegion(image, sx, sy, w, h, 0, dx + offsetX, dy + offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void setDrawOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	// 16.16 fixed point.
	public static int fixedMul(int a, int b) {
		return (int)((long)a * b >> 16);
	}
	
	public static int fixedDiv(int a, int b) {
		// Shifting in long before dividing keeps the fraction. b of 0 throws ArithmeticException.
		return (int)(((long)a << 16) / b);
	}
	
	public static int sin(int degrees) {
		// sin(90) is 65536. The cast truncates toward zero, so a result can fall one below the
		// exact value.
		return (int)(Math.sin(Math.toRadians(degrees)) * 65536);
	}
	
	public static int cos(int degrees) {
		return (int)(Math.cos(Math.toRadians(degrees)) * 65536);
	}
	
	// A value from 0 towards span, span itself excluded; spans may be negative.
	public static int random(int span) {
		if(span == 0) {
			return 0;
		}
		
		// A span of -5 gives a value from -4 to 0.
		return span > 0 ? random.nextInt(span) : -random.nextInt(-span);
	}
}
