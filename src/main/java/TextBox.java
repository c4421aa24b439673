import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's font: text in one colour. The phone's own small font stands in for the bitmap font named at create.
// Anchors: 0 left/top, 1 horizontal centre, 2 vertical centre, 4 right, 8 bottom; -1 centres both ways.
public final class TextBox {
	private final int colour;
	private Font face = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private TextBox(int colour) {
		this.colour = colour;
	}
	
	public static TextBox create(String name, int colour) {
		return new TextBox(colour);
	}
	
	public int lineHeight() {
		return face.getHeight();
	}
	
	public int stringWidth(Object text) {
		return face.stringWidth(text.toString());
	}
	
	// Font.STYLE_* bits: 0 plain, 1 bold, 2 italic.
	public void setStyle(int style) {
		face = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
	}
	
	public void drawString(Graphics g, Object text, int x, int y, int anchor) {
		drawLines(g, text.toString(), x, y, anchor, Integer.MAX_VALUE);
	}
	
	// Wraps the text to the width and draws it; returns the number of lines.
	public int drawWrapped(Graphics g, Object text, int x, int y, int width, int anchor) {
		StringBuffer lines = new StringBuffer();
		
		wrapText(lines, text, width);
		
		return drawLines(g, lines.toString(), x, y, anchor, Integer.MAX_VALUE);
	}
	
	// Draws the first count characters, each line placed as the whole text would be.
	public void drawTyped(Graphics g, Object text, int x, int y, int count, int anchor) {
		drawLines(g, text.toString(), x, y, anchor, count);
	}
	
	// Copies the text into out with line breaks between words, so that no line is wider than width.
	public void wrapText(StringBuffer out, Object in, int width) {
		String text = in.toString();
		int lineStart = 0;
		int i = 0;
		
		out.setLength(0);
		
		while(i < text.length()) {
			int end = i;
			
			while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			
			String word = text.substring(i, end);
			
			if(out.length() > lineStart) {
				if(face.stringWidth(out.toString().substring(lineStart) + " " + word) > width) {
					out.append('\n');
					lineStart = out.length();
				} else {
					out.append(' ');
				}
			}
			
			out.append(word);
			
			if(end < text.length() && text.charAt(end) == '\n') {
				out.append('\n');
				lineStart = out.length();
			}
			
			i = end + 1;
		}
	}
	
	private int drawLines(Graphics g, String text, int x, int y, int anchor, int count) {
		if(anchor == -1) {
			anchor = 3;
		}
		
		int lines = 1;
		
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) == '\n') {
				lines++;
			}
		}
		
		if((anchor & 2) != 0) {
			y -= lines * face.getHeight() >> 1;
		} else if((anchor & 8) != 0) {
			y -= lines * face.getHeight();
		}
		
		g.setColor(colour);
		g.setFont(face);
		
		int start = 0;
		
		while(start <= text.length()) {
			int end = text.indexOf('\n', start);
			
			if(end < 0) {
				end = text.length();
			}
			
			String line = text.substring(start, end);
			int lineX = x;
			
			if((anchor & 1) != 0) {
				lineX -= face.stringWidth(line) >> 1;
			} else if((anchor & 4) != 0) {
				lineX -= face.stringWidth(line);
			}
			
			if(count > start) {
				g.drawString(line.substring(0, Math.min(line.length(), count - start)), lineX + GameUtil.offsetX, y + GameUtil.offsetY, Graphics.TOP | Graphics.LEFT);
			}
			
			y += face.getHeight();
			start = end + 1;
		}
		
		return lines;
	}
}
