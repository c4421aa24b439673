/*
 * Runs a level from the stage chosen in the constructor on through the later stages. startStage
 * either loads a cutscene's dialog or loads the map, counts its items and resets the player and
 * counters. Each tick then goes to the pause menu, the dialog, or play: walking or hanging from
 * the rope, scrolling, and touching the listed objects. Reaching the exit stores progress, commits
 * the records and starts the next stage, or ends the game after the last one. The static running
 * field links activateObject to the loaded level between loadResources and unloadResources.
 */
import javax.microedition.lcdui.Graphics;

// The level: plays the stages of GameScene.stageNames in order from the chosen level, cutscenes ("bcN") and maps.
// Map objects (layer 3): 1 item, 2 hint, 3 exit; layer 1 tile 3 is the cracked brick the rope breaks.
public final class LevelScreen extends GameScene {
	// The level that activateObject hands the map objects near the view to.
	private static LevelScreen running;
	
	/**
	 * Index into stageNames; level, below, is the matching index into levelProgress.
	 */
	private int stage;
	private int level;
	private int itemsTotal;
	
	// Active objects: tile x, tile y and kind.
	private short[] objects = new short[3 * 64];
	/**
	 * Up to 64 entries of three shorts; once it is full, activate ignores new objects.
	 */
	private int objectCount;
	
	private int speedX;
	private int speedY;
	private boolean onRope;
	/**
	 * swing reads entries 0 and 1 as the hanging point and takes the difference from entries 2 and
	 * 3 as the release speed.
	 */
	private int[] ropePoint = new int[4];
	
	public LevelScreen(int levelIndex) {
		// The stage index must be at least 1, because the name of the stage before it is read.
		stage = levelStages[levelIndex];
		
		// the cutscene just before the level's map comes first
		if(stageNames[stage - 1].startsWith("bc")) {
			stage--;
		}
	}
	
	public void loadResources() {
		// Set first so activateObject reaches this level; unloadResources clears it again.
		running = this;
		menuLabels = GameUtil.readStrings("g.cxt", 1);
		popupLabels = GameUtil.readStrings("g.cxt", 2);
		
		startStage();
	}
	
	public void unloadResources() {
		unloadDialog();
		
		running = null;
		mapLayers = null;
		tileImages = null;
		bufferImage = null;
		bufferGraphics = null;
		osdArchive = null;
		osdView = null;
		fxArchive = null;
		particles = null;
	}
	
	private void startStage() {
		String name = stageNames[stage];
		
		if(name.startsWith("bc")) {
			// A cutscene stage only loads its dialog: tick shows the text while loadPhase is 5 and
			// starts the next stage at 6.
			loadDialog(Integer.parseInt(name.substring(2)));
			
			return;
		}
		
		beginLoading();
		// Four stepLoading calls against a total of 5 move the bar to 1/5, 2/5, 3/5 and 4/5 before
		// endLoading drops the loading screen.
		GameUtil.loadingTotal = 5;
		GameUtil.loadingStep = 0;
		stepLoading();
		
		loadOsd();
		GameUtil.counterIcon = GameUtil.loadImage("item.png");
		fxArchive = ArchiveLoader.load("fx.csa3");
		stepLoading();
		
		loadMap(name + ".map", false);
		stepLoading();
		
		level = indexOfStage(stage);
		itemsTotal = 0;
		
		// Every layer-3 value 1 is an item; itemsTotal seeds itemsLeft and is the divisor of the
		// bar.
		for(int y = 0; y < mapHeight; y++) {
			for(int x = 0; x < mapLayers[3][y].length; x++) {
				if(mapLayers[3][y][x] == 1) {
					itemsTotal++;
				}
			}
		}
		
		// the map's first two flags are the start tile
		cameraX = (short)((mapFlags[0] << 4) + 8);
		// Start tile (3, 5) gives x 56 and y 96: centred in the tile, with the feet on its bottom
		// edge.
		cameraY = (short)((mapFlags[1] << 4) + 16);
		speedX = 0;
		speedY = 0;
		onRope = false;
		objectCount = 0;
		
		particles = new int[40][16];
		initParticles();
		initViewport();
		resetPopup();
		startPopup((byte)5);
		
		levelNumber = (short)(level + 1);
		itemsTaken = 0;
		itemsLeft = (short)itemsTotal;
		timeLeft = 200;
		barProgress = 0;
		tickCount = 0;
		loadPhase = 0;
		
		stepLoading();
		endLoading();
	}
	
	static void activateObject(int tile, int x, int y) {
		// running is null outside a loaded level, so this works only between loadResources and
		// unloadResources.
		running.activate(tile, x, y);
	}
	
	private void activate(int tile, int x, int y) {
		// An object already listed at the same tile is not added twice.
		for(int i = 0; i < objectCount * 3; i += 3) {
			if(objects[i] == x && objects[i + 1] == y) {
				return;
			}
		}
		
		if(objectCount * 3 < objects.length) {
			objects[objectCount * 3] = (short)x;
			objects[objectCount * 3 + 1] = (short)y;
			objects[objectCount * 3 + 2] = (short)tile;
			objectCount++;
		}
	}
	
	public void tick() {
		if(menuOpen) {
			handleInput();
			
			return;
		}
		
		if(GameUtil.wasPressed(4194304)) {
			menuOpen = true;
			selectedItem = 0;
			
			return;
		}
		
		if(loadPhase == 5) {
			updateText();
		} else if(loadPhase == 6) {
			unloadDialog();
			
			stage++;
			startStage();
		} else {
			play();
		}
	}
	
	private void play() {
		// 20 ticks of 50 ms take one of the 200 units away; at 0 the timer stops but play goes on.
		if(++tickCount % 20 == 0 && timeLeft > 0) {
			timeLeft--;
		}
		
		if(onRope) {
			swing();
		} else {
			walk();
		}
		
		// Each scroll is asked to move by the gap between scrollX and a left edge half a screen
		// left of the player.
		scrollHorizontal(cameraX - (screenWidth >> 1) - scrollX);
		scrollVertical(cameraY - (viewHeight >> 1) - scrollY);
		
		if(touchObjects()) {
			return;
		}
		
		updateParticles();
		updatePopup();
	}
	
	private void walk() {
		boolean onGround = bodyBlocked(cameraX, cameraY + 1);
		
		if(GameUtil.isHeld(8)) {
			speedX = -3;
		} else if(GameUtil.isHeld(16)) {
			speedX = 3;
		} else if(onGround) {
			speedX = 0;
		}
		
		// Gravity adds 1 pixel of speed per tick, up to 8.
		speedY = Math.min(speedY + 1, 8);
		
		// Moves one pixel at a time so the player stops flush against a wall; step clears speedX
		// on a hit, which ends the loop.
		for(int i = Math.abs(speedX); i > 0 && !step(speedX > 0 ? 1 : -1, 0); i--) {}
		
		if(!stepAll(speedY)) {
			speedY = 0;
		}
		
		if(GameUtil.wasPressed(1)) {
			shootRope();
		}
	}
	
	// Moves the player down (or up) pixel by pixel; false when something stops it.
	private boolean stepAll(int distance) {
		for(int i = Math.abs(distance); i > 0; i--) {
			if(step(0, distance > 0 ? 1 : -1)) {
				return false;
			}
		}
		
		return true;
	}
	
	// Moves the player one pixel; true when a solid tile is in the way.
	private boolean step(int dx, int dy) {
		if(bodyBlocked(cameraX + dx, cameraY + dy)) {
			if(dx != 0) {
				speedX = 0;
			}
			
			return true;
		}
		
		cameraX += dx;
		cameraY += dy;
		
		return false;
	}
	
	// The player is 10 pixels wide and 20 tall, standing at (x, y).
	private boolean bodyBlocked(int x, int y) {
		// Tests heights 1, 10 and 19 above y at both side edges, six points in all.
		for(int h = 1; h <= 20; h += 9) {
			if(isBlocked(x - 5, y - h) || isBlocked(x + 4, y - h)) {
				return true;
			}
		}
		
		return false;
	}
	
	// Shoots the rope straight up from the middle of the player's column.
	private void shootRope() {
		// Centres x in its 16-pixel column: 37 becomes 40.
		int x = (cameraX & ~15) + 8;
		int y = cameraY - 20;
		
		// Looks at most 160 pixels up; if nothing is hit, popup 4 shows and no rope is made.
		if(!raycastTile(x, y, x, y - 160, 0, 0, 0)) {
			startPopup((byte)4);
			
			return;
		}
		
		// A cracked brick is cleared from layer 1 and bursts into particles instead of holding the
		// rope.
		if(getTileFlag(hitTileX, hitTileY) == 3) {
			updateTile((byte)1, hitTileX, hitTileY, (byte)0);
			spawnParticles((hitTileX << 4) + 8, (hitTileY << 4) + 8, 11, 0, 0);
			startPopup((byte)2);
			
			return;
		}
		
		initPath(ropePath, hitX, hitY, cameraX, y);
		
		// 16.16 fixed point: 10 units along the path; swing climbs by 0.25 a tick between 1 and
		// 10.
		ropePosition = 10 << 16;
		onRope = true;
	}
	
	private void swing() {
		if(GameUtil.isHeld(2) && ropePosition > 1 << 16) {
			ropePosition -= 16384;
		} else if(GameUtil.isHeld(4) && ropePosition < 10 << 16) {
			ropePosition += 16384;
		}
		
		if(GameUtil.isHeld(8)) {
			applyForce(ropePath, -16384, 0, ropePosition);
		} else if(GameUtil.isHeld(16)) {
			applyForce(ropePath, 16384, 0, ropePosition);
		}
		
		relaxPath(ropePath, 0, false);
		samplePoint(ropePath, ropePosition, ropePoint);
		
		// The player follows the rope only where the body fits, so a swing never pushes it into a
		// wall.
		if(!bodyBlocked(ropePoint[0], ropePoint[1] + 20)) {
			cameraX = (short)ropePoint[0];
			cameraY = (short)(ropePoint[1] + 20);
		}
		
		// letting go keeps the swing's speed
		if(GameUtil.wasPressed(1)) {
			onRope = false;
			speedX = ropePoint[0] - ropePoint[2];
			speedY = ropePoint[1] - ropePoint[3];
		}
	}
	
	// Takes items, shows hints and finishes the map at the exit; true when the map was left.
	private boolean touchObjects() {
		// Walks backwards, because removing an entry moves the last one into slot i, and that
		// entry has already been checked.
		for(int i = objectCount - 1; i >= 0; i--) {
			int x = objects[i * 3];
			int y = objects[i * 3 + 1];
			int centreX = (x << 4) + 8;
			int centreY = (y << 4) + 8;
			int dx = Math.abs(centreX - cameraX);
			// Measured from the player's middle, 10 pixels above the feet.
			int dy = Math.abs(centreY - (cameraY - 10));
			
			if(objects[i * 3 + 2] == 2) {
				// Hints stay listed and only steer the camera target while the player is within 32
				// pixels.
				if(dx < 32 && dy < 32) {
					setTarget((short)centreX, (short)centreY);
				}
			} else if(dx < 12 && dy < 18) {
				if(objects[i * 3 + 2] == 3) {
					finishMap();
					
					return true;
				}
				
				setTileAt((byte)3, x, y, (byte)0);
				
				objectCount--;
				System.arraycopy(objects, objectCount * 3, objects, i * 3, 3);
				
				itemsTaken++;
				itemsLeft--;
				score += 100;
				// 3 of 12 items with a barSteps of 40 gives 10.
				barProgress = (short)(itemsTaken * barSteps / itemsTotal);
				
				spawnParticles(centreX, centreY, 1, 0, 0);
				startPopup((byte)(itemsLeft == 0 ? 3 : 1));
			}
		}
		
		return false;
	}
	
	// Stores the level's progress, unlocks the next one and goes on to the next stage.
	private void finishMap() {
		score += timeLeft;
		
		// Bits 24 and up hold the best time left, bits 16 to 23 the most items taken, 0x8000 the
		// unlock, and the low bits the item total; 120 left with 7 of 9 items stores 120 << 24 | 7
		// << 16 | 0x8000 | 9.
		int flags = levelProgress[level];
		int taken = Math.max(itemsTaken, flags >> 16 & 0xff);
		int value = Math.max(timeLeft, flags >>> 24);
		
		levelProgress[level] = value << 24 | taken << 16 | 0x8000 | itemsTotal;
		
		if(level + 1 < levelProgress.length) {
			levelProgress[level + 1] |= 0x8000;
		}
		
		GameUtil.commitScores();
		
		if(stage == stageNames.length - 1) {
			endGame();
		} else {
			stage++;
			startStage();
		}
	}
	
	public void render(Graphics g) {
		if(loadPhase >= 5) {
			paintDialog(g);
		} else {
			GameUtil.setDrawOffset(0, viewTop);
			
			drawBuffer(g);
			drawObjects(g);
			drawParticles(g, 0);
			
			if(onRope) {
				g.setColor(0x00c0c0c0);
				drawPath(g, ropePath);
			}
			
			g.setColor(0x00303080);
			// The player is a 10 by 20 box drawn up from the feet, with a 2-pixel band 10 pixels
			// above them.
			g.fillRect(cameraX - 5 - scrollX, viewTop + cameraY - 20 - scrollY, 10, 20);
			g.setColor(0x00ffe000);
			g.fillRect(cameraX - 5 - scrollX, viewTop + cameraY - 10 - scrollY, 10, 2);
			
			drawParticles(g, 1);
			drawOverlay(g);
			
			GameUtil.setDrawOffset(0, 0);
			
			drawFlags = 1;
			drawPopup(g);
		}
		
		if(menuOpen) {
			drawMenu(g);
		}
	}
	
	private void drawObjects(Graphics g) {
		for(int i = 0; i < objectCount * 3; i += 3) {
			int x = (objects[i] << 4) - scrollX;
			int y = viewTop + (objects[i + 1] << 4) - scrollY;
			
			if(objects[i + 2] == 1) {
				// Kind 1 draws the item icon, kind 2 a small disc, and any other kind a 14 by 30
				// block.
				g.drawImage(GameUtil.counterIcon, x + 8, y + 8, Graphics.HCENTER | Graphics.VCENTER);
			} else if(objects[i + 2] == 2) {
				g.setColor(0x00ffe000);
				g.fillArc(x + 4, y + 4, 8, 8, 0, 360);
			} else {
				g.setColor(0x0000c000);
				g.fillRect(x + 1, y - 14, 14, 30);
			}
		}
	}
}
