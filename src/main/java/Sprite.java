import javax.microedition.lcdui.Graphics;

// One animation of an archive at a time, playing, looping or still.
public final class Sprite {
	public ArchiveLoader archive;
	
	private int animation;
	private int frame;
	private int direction = 1;
	// Plays left before the animation stops; 0 loops for ever.
	private int plays;
	private boolean playing;
	
	public Sprite() {}
	
	public Sprite(ArchiveLoader archive) {
		this.archive = archive;
	}
	
	public void setArchive(ArchiveLoader archive) {
		this.archive = archive;
	}
	
	// Loops the named animation.
	public void setAnimation(String name) {
		setAnimation(archive.indexOf(name), 0, 1);
	}
	
	// Plays the named animation once.
	public void play(String name) {
		setAnimation(archive.indexOf(name), 1, 1);
	}
	
	// Plays the animation the given number of times (0: for ever), forward (1) or backward (-1).
	public void setAnimation(int animation, int plays, int direction) {
		this.animation = animation;
		this.plays = plays;
		this.direction = direction;
		
		frame = direction > 0 ? 0 : archive.getFrameCount(animation) - 1;
		playing = true;
	}
	
	// Shows the first frame of the animation, still.
	public void setIndex(int animation) {
		this.animation = animation;
		
		frame = 0;
		playing = false;
	}
	
	public void update() {
		if(!playing) {
			return;
		}
		
		int count = archive.getFrameCount(animation);
		
		frame += direction;
		
		if(frame < 0 || frame >= count) {
			if(plays == 1) {
				frame -= direction;
				playing = false;
				
				return;
			}
			
			if(plays > 1) {
				plays--;
			}
			
			frame = direction > 0 ? 0 : count - 1;
		}
	}
	
	public boolean isIdle() {
		return !playing;
	}
	
	public void draw(Graphics g, int x, int y) {
		archive.drawFrame(g, animation, frame, x, y);
	}
}
