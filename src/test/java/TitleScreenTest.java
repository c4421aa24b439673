/*
 * Walks the title screen's states by key presses: language picker, sound prompt, menu, options,
 * yes/no, scores, name entry, rogue gallery and level list. Several tests change a value in memory
 * and then call GameUtil.loadRecords, to show that the screen saved it to the record store. Tests
 * that reach a level or the score table seed levelProgress and highScores first, because those
 * static arrays are what the screens read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleScreenTest {
	@Test
	public void languageSoundAndMenuRunThroughTheScreens() throws Exception {
		Phone.start();
		
		// Two DOWNs pick language 2, whose strings are Italian.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		
		assertEquals(2, GameUtil.language);
		assertEquals("Oggetti", TitleScreen.hudTitle.toString());
		assertEquals("Aiuto", ((StringBuffer[])Phone.get(TitleScreen.class, "strings"))[3].toString());
		assertEquals(1, Phone.state());
		
		Phone.press(Phone.SELECT);
		
		assertTrue(GameUtil.isSoundOn());
		assertEquals(2, Phone.state());
		
		// the saved choice comes back at the next start
		GameUtil.language = 0;
		GameUtil.setSound(false);
		GameUtil.loadRecords();
		
		assertEquals(2, GameUtil.language);
		assertEquals(2, TitleScreen.languageIndex);
		assertTrue(GameUtil.isSoundOn());
	}
	
	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.press(Phone.SELECT, Phone.RIGHT_SOFT);
		
		assertFalse(GameUtil.isSoundOn());
		
		Phone.press(Phone.RIGHT_SOFT);
		// State 6 asks yes or no. Its first choice is no, which returns to the menu, and DOWN then
		// SELECT picks yes.
		assertEquals(6, Phone.state());
		
		Phone.press(Phone.SELECT);
		assertEquals(2, Phone.state());
		
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
		assertNull(GameUtil.midlet);
	}
	
	@Test
	public void optionsToggleSoundAndResetProgressAndScores() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		// A score of 9000 is above the reset table's top of 500, so a reset shows in both arrays.
		GameScene.levelProgress[0] = 0x8000 | 3 << 16 | 5;
		TitleScreen.highScores[0] = 9000;
		
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(3, Phone.state());
		
		Phone.press(Phone.SELECT);
		assertFalse(GameUtil.isSoundOn());
		
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(6, Phone.state());
		
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(3, Phone.state());
		assertEquals(0, GameScene.levelProgress[0]);
		assertEquals(500, TitleScreen.highScores[0]);
		
		// what was saved is the reset table and progress, and sound off
		GameScene.levelProgress[0] = 7;
		TitleScreen.highScores[0] = 1;
		GameUtil.setSound(true);
		GameUtil.loadRecords();
		
		assertEquals(0, GameScene.levelProgress[0]);
		assertEquals(500, TitleScreen.highScores[0]);
		assertFalse(GameUtil.isSoundOn());
	}
	
	@Test
	public void aScoreAboveTheTableAsksForANameThatIsSaved() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		java.util.Arrays.fill(GameScene.levelProgress, 0);
		TitleScreen.highScores = new int[] { 500, 400, 300, 200, 100 };
		
		// play, pause, quit, yes
		Phone.press(Phone.SELECT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN);
		// The score is set after quit is chosen and before yes is confirmed, so the end of play
		// sees 450.
		GameScene.score = 450;
		Phone.press(Phone.SELECT);
		
		assertTrue(BaseScreen.current instanceof TitleScreen);
		// 450 lies between 500 and 400, so it takes place 1 and state 11 asks for a name.
		assertEquals(11, Phone.state());
		
		// an empty name cannot be saved
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(11, Phone.state());
		
		Phone.press(Phone.UP, Phone.SELECT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
		
		assertEquals(2, Phone.state());
		assertEquals(450, TitleScreen.highScores[1]);
		// 400 moves down one place to make room.
		assertEquals(400, TitleScreen.highScores[2]);
		assertEquals("AZB", new String(TitleScreen.highScoreNames[1]));
		assertFalse(GameUtil.scoreEditing);
		
		TitleScreen.highScores[1] = 0;
		GameUtil.loadRecords();
		assertEquals(450, TitleScreen.highScores[1]);
	}
	
	@Test
	public void cancelLeavesTheTableAsItWas() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		TitleScreen.highScores = new int[] { 500, 400, 300, 200, 100 };
		// A score of 50 is below the lowest entry, 100, so the scores open as state 10 and not as
		// the name entry.
		GameScene.score = 50;
		
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(10, Phone.state());
		
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.state());
		
		Phone.press(Phone.SELECT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN);
		GameScene.score = 250;
		// 250 would take place 3, but RIGHT_SOFT in the name entry cancels, so 200 stays there.
		Phone.press(Phone.SELECT, Phone.UP, Phone.RIGHT_SOFT);
		
		assertEquals(2, Phone.state());
		assertEquals(200, TitleScreen.highScores[3]);
		assertFalse(GameUtil.scoreEditing);
	}
	
	@Test
	public void rogueGalleryFlipsSixPages() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(12, Phone.state());
		
		// Seven RIGHTs press against six pages, and the index stops at 5; each press is followed
		// by eight extra ticks.
		for(int i = 0; i < 7; i++) {
			Phone.press(Phone.RIGHT);
			Phone.ticks(8);
		}
		
		assertEquals(5, ((Number)Phone.get(BaseScreen.current, "rogueIndex")).intValue());
		
		for(int i = 0; i < 5; i++) {
			Phone.press(Phone.LEFT);
			Phone.ticks(8);
		}
		
		assertEquals(0, ((Number)Phone.get(BaseScreen.current, "rogueIndex")).intValue());
		
		// the long text scrolls while down is held
		Phone.hold(Phone.DOWN, 10);
		assertTrue(((Number)Phone.get(BaseScreen.current, "rowScroll")).intValue() > 0);
	}
	
	@Test
	public void levelSelectStopsAtTheLastUnlockedLevel() throws Exception {
		Phone.start();
		Phone.toMenu();
		
		java.util.Arrays.fill(GameScene.levelProgress, 0);
		// Level 1 is open and finished, level 2 is open and the rest are closed, so three RIGHTs
		// stop at index 1.
		GameScene.levelProgress[0] = 0x8000 | 120 << 24 | 2 << 16 | 5;
		GameScene.levelProgress[1] = 0x8000;
		
		Phone.press(Phone.SELECT);
		assertEquals(8, Phone.state());
		
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, ((Number)Phone.get(BaseScreen.current, "levelIndex")).intValue());
		
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.state());
	}
}
