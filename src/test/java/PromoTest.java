/*
 * Checks the more-games promo screen, state 13 of the title screen, reached from the menu or set
 * up by JAD properties that choose where and how it shows. PromoScreen keeps its page and state in
 * static fields that are read by reflection. The addresses it opens are caught from what the
 * emulator prints.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PromoTest {
	private static int page() {
		return ((Number)Phone.get(PromoScreen.class, "currentImageIndex")).intValue();
	}
	
	private static int promoState() {
		return ((Number)Phone.get(PromoScreen.class, "currentState")).intValue();
	}
	
	// Presses the keys and returns what the emulator printed meanwhile (it prints the platform requests).
	private static String pressAndRead(int... keys) throws Exception {
		// The finally puts System.out back even when a press fails, and the 300 ms wait gives the
		// printout time to arrive.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		
		System.setOut(new PrintStream(printed, true));
		
		try {
			Phone.press(keys);
			Thread.sleep(300);
		} finally {
			System.setOut(out);
		}
		
		return printed.toString();
	}
	
	@Test
	public void moreGamesFromTheMenuFlipsPagesOpensAddressesAndGoesBack() throws Exception {
		Phone.start();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
		
		StringBuffer[] items = (StringBuffer[])Phone.get(BaseScreen.current, "menuItems");
		
		assertEquals(7, items.length);
		assertEquals("M\u00e1s juegos", items[4].toString());
		
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(13, Phone.state());
		
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
		assertEquals(1, page());
		
		assertTrue(pressAndRead(Phone.SELECT).contains("http://localhost/games/2"));
		assertEquals(13, Phone.state());
		
		// the last page asks before it opens the games page
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertEquals(3, page());
		assertEquals(2, promoState());
		
		assertTrue(pressAndRead(Phone.SELECT).contains("http://localhost/games\n"));
		assertEquals(1, promoState());
		
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.state());
	}
	
	@Test
	public void jadSettingsWinAndTheExitLocationShowsThePromoOnExit() throws Exception {
		Phone.startWithJad("GMG-Location: exit\nGMG-Type: static\nGMG-Mode: on\n");
		Phone.toMenu();
		
		// With the exit location the menu has six items, one fewer than the seven in the test
		// above.
		assertEquals(6, ((StringBuffer[])Phone.get(BaseScreen.current, "menuItems")).length);
		
		// Confirming exit opens the promo instead of ending the game, and only leaving the promo
		// ends the MIDlet.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
		assertEquals(13, Phone.state());
		assertEquals(1, promoState());
		
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(GameUtil.midlet);
	}
	
	@Test
	public void bootLocationShowsThePromoAfterTheSoundPrompt() throws Exception {
		Phone.startWithJad("GMG-Location: boot\n");
		Phone.toMenu();
		
		assertEquals(13, Phone.state());
		
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.state());
	}
	
	@Test
	public void staticBootPromoIsTheTeaserOfTheLoadingScreenOnce() throws Exception {
		Phone.startWithJad("GMG-Location: boot\nGMG-Type: static\nGMG-Mode: on\n");
		
		assertTrue(Phone.teaserSeen);
		// The teaser image can be taken only once and the loading screen already took it, so no
		// promo follows the sound prompt.
		assertNull(PromoScreen.takeTeaserImage());
		
		Phone.toMenu();
		assertEquals(2, Phone.state());
	}
	
	@Test
	public void closeAppStateAsksThenOpensTheAddressAndEnds() throws Exception {
		Phone.startWithJad("GMG-AppState: close\n");
		Phone.toMenu();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
		
		// With the close app state, picking the item first asks in state 3, and confirming opens
		// the address and ends the MIDlet.
		assertEquals(3, promoState());
		
		assertTrue(pressAndRead(Phone.SELECT).contains("http://localhost/games/1"));
		assertNull(GameUtil.midlet);
	}
}
