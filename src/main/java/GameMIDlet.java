/*
 * Starts the game once. It loads the saved records and the promo settings, shows a full-screen
 * canvas with the loading screen already up, and starts a thread that runs the tick loop. The
 * thread shows the title screen, then on each tick hands the keys gathered by the canvas callbacks
 * to GameUtil, ticks the current screen and repaints, until GameUtil.midlet no longer holds the
 * midlet it started with.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The start: loads the saved data and the promo settings, shows the canvas full-screen and runs the game loop.
public final class GameMIDlet extends MIDlet {
	protected void startApp() {
		// A second startApp call, such as one after pauseApp, finds this midlet already set and
		// leaves the running loop alone.
		if(GameUtil.midlet == this) {
			return;
		}
		
		GameUtil.midlet = this;
		GameUtil.loadRecords();
		
		PromoScreen.loadSettings();
		BaseScreen.teaserImage = PromoScreen.takeTeaserImage();
		
		Loop loop = new Loop();
		
		loop.setFullScreenMode(true);
		BaseScreen.canvas = loop;
		// This is set before the canvas is shown, so the first paints draw the loading screen and
		// the teaser image, if one was taken.
		BaseScreen.beginLoading();
		Display.getDisplay(this).setCurrent(loop);
		
		new Thread(loop).start();
	}
	
	protected void pauseApp() {}
	
	protected void destroyApp(boolean unconditional) {
		GameUtil.midlet = null;
	}
	
	// The canvas: turns keys into GameUtil's key bits and ticks the current screen 20 times a second.
	static final class Loop extends Canvas implements Runnable {
		public void run() {
			// The loop runs only while GameUtil.midlet still holds this value, so quitGame or
			// destroyApp clearing it ends the thread.
			Object midlet = GameUtil.midlet;
			
			try {
				if(BaseScreen.teaserImage != null) {
					repaint();
					Thread.sleep(2000);
				}
				
				BaseScreen.show(new TitleScreen((byte)0));
				
				while(GameUtil.midlet == midlet) {
					long start = System.currentTimeMillis();
					
					// Locking against keyPressed means a press that arrives between the copy and
					// the clear is not lost; it lands in the next tick.
					synchronized(this) {
						GameUtil.pressedKeys = GameUtil.pendingKeys;
						GameUtil.pendingKeys = 0;
					}
					
					GameUtil.ticks++;
					
					BaseScreen.current.tick();
					
					repaint();
					serviceRepaints();
					
					// Keeps ticks about 50 ms apart: a tick that took 30 ms sleeps 20, and one
					// that overran sleeps 1.
					Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
				}
			} catch(InterruptedException e) {}
		}
		
		protected void paint(Graphics g) {
			BaseScreen.draw(g);
		}
		
		protected synchronized void keyPressed(int keyCode) {
			int bits = keyBits(keyCode);
			
			GameUtil.heldKeys |= bits;
			GameUtil.pendingKeys |= bits;
		}
		
		protected void keyReleased(int keyCode) {
			GameUtil.heldKeys &= ~keyBits(keyCode);
		}
		
		private int keyBits(int keyCode) {
			// Keys -6 and -7 get bits 21 and 22, outside the game-action bits; LevelScreen opens
			// its menu on 1 << 22.
			if(keyCode == -6) {
				return 1 << 21;
			}
			
			if(keyCode == -7) {
				return 1 << 22;
			}
			
			switch(getGameAction(keyCode)) {
				case UP:
					return 2;
				case DOWN:
					return 4;
				case LEFT:
					return 8;
				case RIGHT:
					return 16;
				case FIRE:
					return 1;
			}
			
			return 0;
		}
	}
}
