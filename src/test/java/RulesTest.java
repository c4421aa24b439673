/*
 * Checks language files, text wrapping, archive lookups and the fixed-point and random helpers,
 * all against one game started once for the whole class. The language test puts English back when
 * it ends, because the other tests read English strings.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}
	
	@Test
	public void everyLanguageHoldsTheStringsTheScreensRead() {
		ArchiveLoader speakers = ArchiveLoader.load("bc.csa3");
		
		try {
			for(int language = 0; language < 6; language++) {
				GameUtil.language = (byte)language;
				GameUtil.loadLanguage();
				
				assertEquals(31, GameUtil.readStrings("m.cxt", 1).length);
				assertEquals(GameScene.levelStages.length, GameUtil.readStrings("m.cxt", 3).length);
				assertEquals(6, GameUtil.readStrings("m.cxt", 4).length);
				assertEquals(15, GameUtil.readStrings("g.cxt", 1).length);
				assertEquals(6, GameUtil.readStrings("g.cxt", 2).length);
				assertTrue(GameUtil.readString("h.cxt", 1).length() > 0);
				
				for(int stage = 0; stage < GameScene.stageNames.length; stage++) {
					// A stage named bc plus a number takes its lines from that section of bc.cxt,
					// in pairs of speaker and text. Each speaker must be an animation in bc.csa3
					// at an index above 0.
					if(GameScene.stageNames[stage].startsWith("bc")) {
						StringBuffer[] lines = GameUtil.readStrings("bc.cxt", Integer.parseInt(GameScene.stageNames[stage].substring(2)));
						
						assertEquals(0, lines.length % 2);
						
						for(int i = 0; i < lines.length; i += 2) {
							assertTrue(lines[i].toString(), speakers.indexOf(lines[i].toString()) > 0);
						}
					}
				}
			}
			
			// a section ends where the next begins; a whole section reads as one text with its line breaks
			GameUtil.language = 0;
			GameUtil.loadLanguage();
			
			assertEquals("Play", GameUtil.readStrings("m.cxt", 1)[0].toString());
			assertEquals("Rooftops", GameUtil.readStrings("m.cxt", 3)[0].toString());
			assertEquals(5, GameUtil.readString("h.cxt", 1).toString().split("\n").length);
		} finally {
			GameUtil.language = 0;
			GameUtil.loadLanguage();
		}
	}
	
	@Test
	public void wrappingKeepsLinesWithinTheWidthAndTheTextsOwnBreaks() {
		TextBox font = GameUtil.font;
		StringBuffer out = new StringBuffer();
		String text = "one two three four five six seven eight nine ten\neleven";
		
		font.wrapText(out, text, 60);
		
		String[] lines = out.toString().split("\n");
		
		assertTrue(lines.length > 2);
		assertEquals("eleven", lines[lines.length - 1]);
		// Turning the breaks back into spaces gives the input again, so wrapping only turns spaces
		// into line breaks and drops no text.
		assertEquals(text.replace('\n', ' '), out.toString().replace('\n', ' '));
		
		for(int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
		}
		
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 304).getGraphics();
		
		// drawWrapped returns the number of lines it drew, which matches the count wrapText made
		// at width 60.
		assertEquals(lines.length, font.drawWrapped(g, text, 120, 0, 60, 1));
	}
	
	@Test
	public void archivesGiveBoundsPartsAndNamedRects() {
		ArchiveLoader osd = ArchiveLoader.load("osd.csa3");
		
		assertEquals(22, osd.getAnimBounds("top")[3]);
		assertArrayEquals(new short[] { 4, 3, 28, 16 }, osd.getPartRect(0, 0, 1, null));
		
		short[] rect = new short[4];
		
		assertSame(rect, osd.findRect("pop", "text", rect));
		assertArrayEquals(new short[] { 4, -32, 152, 30 }, rect);
		assertNull(osd.getNamedRect(0, 0, "none", null));
		
		Sprite sprite = new Sprite(osd);
		
		sprite.play("pop");
		sprite.update();
		assertFalse(sprite.isIdle());
		sprite.update();
		// The pop animation leaves the sprite busy after one update and idle after the second.
		assertTrue(sprite.isIdle());
	}
	
	@Test
	public void fixedPointAndRandomSpans() {
		// These are 16.16 fixed point: 3 × 0.5 is 1.5, or 3 << 15; 1 / 4 is 0.25, or 1 << 14; and
		// sin takes degrees, so sin(90) is 1.0.
		assertEquals(3 << 15, GameUtil.fixedMul(3 << 16, 1 << 15));
		assertEquals(1 << 14, GameUtil.fixedDiv(1 << 16, 4 << 16));
		assertEquals(1 << 16, GameUtil.sin(90));
		assertEquals(0, GameUtil.random(0));
		
		for(int i = 0; i < 50; i++) {
			int down = GameUtil.random(-5);
			int up = GameUtil.random(5);
			
			// A negative bound gives values in (bound, 0] and a positive one gives [0, bound).
			assertTrue(down > -5 && down <= 0);
			assertTrue(up >= 0 && up < 5);
		}
	}
}
