/*
 * Drives LevelScreen through the headless phone: tests seed GameScene.levelProgress, enter a level
 * from the menu, move the player by keys or by writing cameraX and cameraY, and check items,
 * score, rope, pause menu and saved progress. As the asserts read a levelProgress entry, bit 15
 * opens a level, and finishing its map raises the top byte and adds it to the score. raycastTile
 * is checked on a bare LevelScreen with no running game.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelTest {
	private static LevelScreen level() {
		return (LevelScreen)BaseScreen.current;
	}
	
	private static int stage() {
		// The field is private, so it is read by reflection; stage 0 is the cutscene before level
		// 1 and stage 1 its map, as the first test shows.
		return ((Number)Phone.get(level(), "stage")).intValue();
	}
	
	// Puts the player on a tile until the level has left the map it was on.
	private static void walkInto(int tileX, int tileY) throws Exception {
		int stage = stage();
		
		for(int i = 0; i < 20 && BaseScreen.current instanceof LevelScreen && stage() == stage; i++) {
			// Tiles are 16 pixels: for (37, 27) x is 600 and y is 448, the y the rope test expects
			// once the player is at rest.
			level().cameraX = (short)((tileX << 4) + 8);
			level().cameraY = (short)((tileY << 4) + 16);
			Phone.ticks(2);
		}
	}
	
	// A new game from the menu, with no progress: level 1's cutscene, then its map.
	private static void playFirstMap() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		Arrays.fill(GameScene.levelProgress, 0);
		
		Phone.press(Phone.SELECT);
		Phone.skipCutscene();
	}
	
	@Test
	public void playTakesItemsFinishesTheMapAndUnlocksTheNextLevel() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		Arrays.fill(GameScene.levelProgress, 0);
		// Level 1 open, with 150 in the top byte, 3 in bits 16 to 23 and 5 in the low 15 bits.
		GameScene.levelProgress[0] = 150 << 24 | 3 << 16 | 0x8000 | 5;
		
		Phone.press(Phone.SELECT);
		
		assertEquals(0, stage());
		assertEquals(5, level().loadPhase);
		
		Phone.skipCutscene();
		
		assertEquals(1, stage());
		assertEquals(40, level().mapWidth);
		assertEquals(5, level().itemsLeft);
		assertEquals(1, level().levelNumber);
		
		// walking right takes the item at (10, 27)
		Phone.hold(Phone.RIGHT, 45);
		
		assertEquals(1, level().itemsTaken);
		assertEquals(4, level().itemsLeft);
		assertEquals(100, GameScene.score);
		assertEquals(0, level().getTileAt((byte)3, 10, 27));
		assertTrue(level().activeHead >= 0);
		
		walkInto(37, 27);
		
		int flags = GameScene.levelProgress[0];
		
		assertTrue(flags >>> 24 > 150);
		assertEquals(3, flags >> 16 & 0xff);
		assertEquals(5, flags & 0x7fff);
		assertEquals(0x8000, GameScene.levelProgress[1] & 0x8000);
		assertEquals(1, GameScene.findUnlockedLevel());
		// With, say, 180 in the top byte after the finish, the score is 100 from the item plus
		// 180, so 280.
		assertEquals(100 + (flags >>> 24), GameScene.score);
		
		// the next stage is the cutscene before level 2
		assertEquals(2, stage());
		assertEquals(5, level().loadPhase);
		
		// Clearing level 2's entry in memory and reloading shows that its unlock was written to
		// the record store.
		GameScene.levelProgress[1] = 0;
		GameUtil.loadRecords();
		assertEquals(0x8000, GameScene.levelProgress[1]);
	}
	
	@Test
	public void ropeBreaksCrackedBricksHoldsOnWallsAndLetsGo() throws Exception {
		playFirstMap();
		
		// nothing within reach above the start
		Phone.press(Phone.SELECT);
		assertFalse(((Boolean)Phone.get(level(), "onRope")).booleanValue());
		
		Phone.hold(Phone.RIGHT, 8);
		Phone.press(Phone.SELECT);
		
		assertFalse(((Boolean)Phone.get(level(), "onRope")).booleanValue());
		// The throw empties at least one of the two cells at row 18, columns 3 and 4, of layer 1.
		assertTrue(level().mapLayers[1][18][3] == 0 || level().mapLayers[1][18][4] == 0);
		assertTrue(level().activeHead >= 0);
		
		Phone.hold(Phone.RIGHT, 30);
		Phone.press(Phone.SELECT);
		
		assertTrue(((Boolean)Phone.get(level(), "onRope")).booleanValue());
		assertEquals(12, level().ropePath[1]);
		assertTrue(level().cameraY < 448);
		
		Phone.hold(Phone.UP, 8);
		assertTrue(level().ropePosition < 10 << 16);
		
		int x = level().cameraX;
		
		Phone.hold(Phone.RIGHT, 10);
		assertTrue(level().cameraX > x);
		
		Phone.press(Phone.SELECT);
		assertFalse(((Boolean)Phone.get(level(), "onRope")).booleanValue());
		
		Phone.ticks(40);
		assertEquals(448, level().cameraY);
	}
	
	@Test
	public void raysStopAtTheFirstSolidTileWhicheverWayTheyGo() {
		LevelScreen level = new LevelScreen(0);
		
		level.mapWidth = 4;
		level.mapHeight = 4;
		level.mapLayers = new byte[2][4][4];
		// One solid cell at row 0, column 1, which covers pixels 16 to 31 across and 0 to 15 down.
		level.mapLayers[1][0][1] = 2;
		
		// straight up, along a row, and a slant that enters the tile through its side
		assertTrue(level.raycastTile(24, 60, 24, 0, 0, 0, 0));
		assertEquals(16, level.hitY);
		assertTrue(level.raycastTile(60, 8, 0, 8, 0, 0, 0));
		assertEquals(32, level.hitX);
		// From (14, 2) to (30, 30) the ray climbs 1.75 per pixel, so at x 16 it is at y 5.5,
		// stored as 5.
		assertTrue(level.raycastTile(14, 2, 30, 30, 0, 0, 0));
		assertEquals(16, level.hitX);
		assertEquals(5, level.hitY);
		
		// a ray with no length hits only the tile it stands in
		assertFalse(level.raycastTile(40, 40, 40, 40, 0, 0, 0));
		assertTrue(level.raycastTile(20, 8, 20, 8, 0, 0, 0));
		assertEquals(20, level.hitX);
	}
	
	@Test
	public void pauseMenuTogglesSoundShowsHelpAndContinues() throws Exception {
		playFirstMap();
		
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(level().menuOpen);
		
		boolean sound = GameUtil.isSoundOn();
		
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(!sound, GameUtil.isSoundOn());
		
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertTrue(((Boolean)Phone.get(level(), "helpOpen")).booleanValue());
		
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(((Boolean)Phone.get(level(), "helpOpen")).booleanValue());
		
		int time = level().tickCount;
		
		Phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertFalse(level().menuOpen);
		
		Phone.ticks(4);
		assertTrue(level().tickCount > time);
	}
	
	@Test
	public void finishingTheLastStageEndsTheGameAsQuittingDoes() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		Arrays.fill(GameScene.levelProgress, 0x8000);
		TitleScreen.highScores = new int[] { 500, 400, 300, 200, 100 };
		
		Phone.press(Phone.SELECT);
		assertEquals(8, Phone.state());
		
		for(int i = 0; i < GameScene.levelStages.length; i++) {
			Phone.press(Phone.RIGHT);
		}
		
		Phone.press(Phone.SELECT);
		Phone.skipCutscene();
		
		assertEquals(GameScene.stageNames.length - 1, stage());
		
		walkInto(37, 27);
		
		assertTrue(BaseScreen.current instanceof TitleScreen);
		// State 11 is the name entry, the same screen that quitting with a high score opens.
		assertEquals(11, Phone.state());
		assertEquals(5, GameScene.levelProgress[GameScene.levelStages.length - 1] & 0x7fff);
	}
}
