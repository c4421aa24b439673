import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A screen the game loop runs, and the loading screen shown while one loads.
public abstract class BaseScreen {
	static BaseScreen current;
	static Canvas canvas;
	// Promo image the boot loading screen shows, when the settings ask for one.
	static Image teaserImage;
	private static boolean loading;
	
	protected int initCounter;
	// True while the pause menu covers the screen.
	protected boolean menuOpen;
	
	public abstract void loadResources();
	
	public abstract void unloadResources();
	
	public abstract void tick();
	
	public abstract void render(Graphics g);
	
	protected void hideMenu() {
		menuOpen = false;
	}
	
	/**
	 * The screen becomes current before it loads, so the repaints stepLoading forces during
	 * loadResources go through draw. The teaser shows only during the first load. Keys pressed
	 * while loading are dropped.
	 */
	static void show(BaseScreen screen) {
		current = screen;
		
		beginLoading();
		screen.loadResources();
		endLoading();
		
		teaserImage = null;
		GameUtil.clearKeys();
	}
	
	static void beginLoading() {
		loading = true;
	}
	
	static void endLoading() {
		loading = false;
	}
	
	// One loading step, shown at once.
	static void stepLoading() {
		GameUtil.loadingStep++;
		
		// loadResources runs on the game loop thread, so without serviceRepaints the bar would
		// only be painted after loading ends.
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	static void draw(Graphics g) {
		// While loading, render is never called, so a half-loaded screen is not drawn.
		if(!loading) {
			current.render(g);
			
			return;
		}
		
		// The loading screen is a fixed 240x304 layout.
		g.setClip(0, 0, 240, 304);
		g.setColor(0);
		g.fillRect(0, 0, 240, 304);
		
		if(teaserImage != null) {
			g.drawImage(teaserImage, 120, 140, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		g.setColor(0x00ffffff);
		g.drawRect(40, 280, 160, 8);
		// The bar is 160 px wide at x 40. For example, step 2 of 5 fills 160*2/5 = 64 px. min
		// keeps it from overrunning and max(1, ...) avoids dividing by zero.
		g.fillRect(40, 280, 160 * Math.min(GameUtil.loadingStep, GameUtil.loadingTotal) / Math.max(1, GameUtil.loadingTotal), 8);
	}
}
