import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A .csa3 sprite archive: animations by index and name; each frame has bounds, parts cut from one image, and named rectangles.
// Layout (DataInputStream): UTF image, short animations; each: UTF name, short frames; each frame: short x, y, w, h,
// short parts, each part short x, y, w, h, sourceX, sourceY; short rects, each UTF name, short x, y, w, h.
public final class ArchiveLoader {
	private Image image;
	private String[] names;
	// [animation][frame] = x, y, w, h of the frame, then x, y, w, h, sourceX, sourceY of each part
	private short[][][] frames;
	private String[][][] rectNames;
	private short[][][][] rects;
	
	public static ArchiveLoader load(String name) {
		ArchiveLoader archive = new ArchiveLoader();
		
		try {
			DataInputStream in = new DataInputStream(GameUtil.openResource(name));
			
			archive.image = GameUtil.loadImage(in.readUTF());
			
			int count = in.readShort();
			
			archive.names = new String[count];
			archive.frames = new short[count][][];
			archive.rectNames = new String[count][][];
			archive.rects = new short[count][][][];
			
			for(int a = 0; a < count; a++) {
				archive.names[a] = in.readUTF();
				
				int frameCount = in.readShort();
				
				archive.frames[a] = new short[frameCount][];
				archive.rectNames[a] = new String[frameCount][];
				archive.rects[a] = new short[frameCount][][];
				
				for(int f = 0; f < frameCount; f++) {
					short[] bounds = new short[4];
					
					readShorts(in, bounds, 0, 4);
					
					short[] frame = new short[4 + in.readShort() * 6];
					
					System.arraycopy(bounds, 0, frame, 0, 4);
					readShorts(in, frame, 4, frame.length);
					
					archive.frames[a][f] = frame;
					
					int rectCount = in.readShort();
					
					archive.rectNames[a][f] = new String[rectCount];
					archive.rects[a][f] = new short[rectCount][4];
					
					for(int r = 0; r < rectCount; r++) {
						archive.rectNames[a][f][r] = in.readUTF();
						
						readShorts(in, archive.rects[a][f][r], 0, 4);
					}
				}
			}
			
			in.close();
		} catch(Exception e) {}
		
		return archive;
	}
	
	private static void readShorts(DataInputStream in, short[] out, int from, int to) throws Exception {
		for(int i = from; i < to; i++) {
			out[i] = in.readShort();
		}
	}
	
	// Copies four values into rect, or into a new array when rect is null.
	private static short[] copy(short[] from, int offset, short[] rect) {
		if(rect == null) {
			rect = new short[4];
		}
		
		System.arraycopy(from, offset, rect, 0, 4);
		
		return rect;
	}
	
	int indexOf(String name) {
		for(int a = 0; a < names.length; a++) {
			if(names[a].equals(name)) {
				return a;
			}
		}
		
		return -1;
	}
	
	int getFrameCount(int animation) {
		return frames[animation].length;
	}
	
	// Bounds x, y, w, h of the named animation's first frame.
	public short[] getAnimBounds(String name) {
		return getFrameBounds(indexOf(name), 0, null);
	}
	
	public short[] getFrameBounds(int animation, int frame, short[] rect) {
		return copy(frames[animation][frame], 0, rect);
	}
	
	public short[] getNamedRect(int animation, int frame, String name, short[] rect) {
		String[] frameRects = rectNames[animation][frame];
		
		for(int r = 0; r < frameRects.length; r++) {
			if(frameRects[r].equals(name)) {
				return copy(rects[animation][frame][r], 0, rect);
			}
		}
		
		return rect;
	}
	
	public short[] findRect(String animationName, String rectName, short[] rect) {
		return getNamedRect(indexOf(animationName), 0, rectName, rect);
	}
	
	// Where part number part of the frame is drawn: x, y, w, h.
	public short[] getPartRect(int animation, int frame, int part, short[] rect) {
		return copy(frames[animation][frame], 4 + part * 6, rect);
	}
	
	public void drawFrame(Graphics g, int animation, int frame, int x, int y) {
		short[] data = frames[animation][frame];
		
		for(int p = 4; p < data.length; p += 6) {
			GameUtil.drawRegion(g, image, data[p + 4], data[p + 5], data[p + 2], data[p + 3], x + data[p], y + data[p + 1]);
		}
	}
	
	// Draws the frame clipped to rect.
	public void drawPart(Graphics g, int animation, int frame, int x, int y, short[] rect) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		g.clipRect(rect[0] + GameUtil.offsetX, rect[1] + GameUtil.offsetY, rect[2], rect[3]);
		
		drawFrame(g, animation, frame, x, y);
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public int getFrameWidth(int frame) {
		return frames[0][frame][2];
	}
	
	public int getFrameHeight(int frame) {
		return frames[0][frame][3];
	}
}
