/*
 * Caches fonts and their metrics for seven sizes, four styles and two families, a normal one and a
 * fixed one, each stored under one index equal to sizeIndex + 7 * style + 28 * type. createFont
 * builds a slot on its first request by scaling the base font's size by a table factor. The static
 * helpers read or rewrite parts of such an index without touching the cache.
 */
package ice.iblite;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

class FontInfo {

	private Font normalFont;
	private Font fixedFont;
	private Font[] fonts;
	private FontMetrics[] metrics;
	private String[] families;
	private int[] styles = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC};
	/**
	 * Two factors per size index, in units of 1/256: entry 2*sizeIndex serves the normal family
	 * and entry 2*sizeIndex+1 serves the fixed one.
	 */
	private int[] sizes = {0x00AB, 0x00AB, 0x00D6, 0x00D6, 0x0100, 0x0100, 0x012B, 0x012B, 0x0180, 0x0180, 0x0196, 0x0196, 0x0200, 0x0200};

	public static final int NORMAL = 0;
	public static final int FIXED = 1;

	public static final int PLAIN = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int BOLD_ITALIC = 3;

	FontInfo() {

		this(new Font("SansSerif", Font.PLAIN, 12), 
				new Font("Monospaced", Font.PLAIN, 12));
	}

	FontInfo(Font normal, Font fixed) {

		if (normal != null)
			normalFont = normal;
		if (fixed != null)
			fixedFont = fixed;
	
		// Valid indices run 0..55, and metrics uses the same indexing as fonts.
		fonts = new Font[4 * 2 * 7];
		metrics = new FontMetrics[4 * 2 * 7];
		families = new String[2];

		families[NORMAL] = normalFont.getFamily();
		families[FIXED] = fixedFont.getFamily();
	}

	synchronized Font getNormalFont() {

		return normalFont;
	}
	
	synchronized Font getFixedFont() {

		return fixedFont;
	}
	
	synchronized Font getFont(int sizeIndex, int style) {
		
		return getFontByIndex(sizeIndex + 7 * style);
	}

	synchronized Font getFixedFont(int sizeIndex, int style) {
		
		return getFontByIndex(sizeIndex + 7 * (style + 4));
	}

	/**
	 * A null slot is filled on first use, so later calls return the same Font object.
	 */
	synchronized Font getFontByIndex(int index) {
		
		if (fonts[index] == null)
			createFont(index);
		
		return fonts[index];
	}
	
	synchronized FontMetrics getFontMetrics(int index) {
		
		// Checks fonts rather than metrics, because createFont fills both slots together.
		if (fonts[index] == null)
			createFont(index);
		
		return metrics[index];
	}

	private void createFont(int index) {

		// Determine font properties
		int size;
		// Example: index 37 gives size index 37%7 = 2, style (37/7)%4 = 1 (bold) and type
		// (37/28)%2 = 1 (fixed), so basis is sizes[5]; integer division truncates the scaled size.
		int basis = sizes[2 * (index % 7) + (index / 28) % 2];
		if ((index / 28) % 2 == NORMAL) {

			size = basis * normalFont.getSize() / 256;
		}
		else
			size = basis * fixedFont.getSize() / 256;
		
		// Create new Java Font of it
		fonts[index] = new Font(families[(index / 28) % 2], 
				styles[(index / 7) % 4], size);
		metrics[index] = Toolkit.getDefaultToolkit().getFontMetrics(fonts[index]);
	}

	/*
	Extract sizeIndex
	*/
	static int getSizeIndex(int index){

		return index % 7;
	}

	/*
	Extract type
	*/
	static int getType(int index){

		return (index / 28) % 2;
	}

	/*
	Replace type
	*/
	static int withType(int index, int type) {

		if ((type < 0) || (type >= 2))
			return index;
		
		// Keeps the size and the style and swaps the type, e.g. withType(37, 0) = 2 + 7 + 0 = 9.
		return index % 7 + 7 * ((index / 7) % 4) + 28 * type;
	}

	/*
	Alter font size
	*/
	static int withSize(int index, int sizeIndex) {

		if ((sizeIndex < 0) || (sizeIndex >= 7))
			return index;
		
		// Keeps the style and the type, e.g. withSize(37, 6) = 6 + 7 + 28 = 41.
		return sizeIndex + 7 * ((index / 7) % 4) + 28 * ((index / 28) % 2);
	}
}
