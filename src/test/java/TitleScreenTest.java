import static org.junit.Assert.*;

import org.junit.Test;

public class TitleScreenTest {
	@Test
	public void languageSoundAndMenuRunThroughTheScreens() throws Exception {
		Phone.start();
		
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		
		assertEquals(2, GameUtil.language);
		assertEquals("Oggetti", TitleScreen.hudTitle.toString());
		assertEquals(1, Phone.state());
		
		Phone.press(Phone.SELECT);
		
		assertTrue(GameUtil.isSoundOn());
		assertEquals(2, Phone.state());
	}
}
