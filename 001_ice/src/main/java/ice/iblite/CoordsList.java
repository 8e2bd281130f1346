package ice.iblite;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
*	Utility object
*
*	parse a string of coordinates (map and area tags),
*	separated by commas or whitespace.
*
*	Each number may be followed by a type suffix, meaning:
*		no suffix		absolute value
*		percent '%'		percent value
*		star '*'		relative value (zero becomes one)
*
*/
final class CoordsList
{
	private int[]	values;
	private int[]	types;
	/**
	 * Scratch results of parseToken, copied into the arrays right after each call.
	 */
	private int		value;
	private int		type;

	static final int TYPE_ABSOLUTE	= 0;
	static final int TYPE_PERCENT	= 1;
	static final int TYPE_RELATIVE	= 2;

	CoordsList(String coords)
	{
		StringTokenizer tokens = new StringTokenizer(coords, " \t\n\r,");

		// One slot per token; each loop pass fills the next slot.
		values = new int[tokens.countTokens()];
		types = new int[values.length];

		try {
			for (int i = 0; tokens.hasMoreElements(); i ++) {
				parseToken(tokens.nextToken());
				values[i] = this.value;
				types[i] = this.type;
			}
		} catch (NoSuchElementException e) {
			// Slots after a failure keep value 0 and type TYPE_ABSOLUTE.
			System.out.println(e);
		}
	}

	private void parseToken(String token)
	{
		value = Tag.parseInt(token);

		// The suffix may appear anywhere in the token, and '%' wins over '*'.
		if (token.indexOf("%") != -1) {
			// percent suffix
			type = TYPE_PERCENT;
		}
		else if (token.indexOf("*") != -1) {
			// relative suffix - a zero value is raised to one
			type = TYPE_RELATIVE;
			// So "0*" gives a relative value of 1.
			if (value == 0) value ++;
		}
		else {
			// absolute value (no suffix)
			type = TYPE_ABSOLUTE;
		}
	}

	int[] getValues() { return values; }
	int[] getTypes() { return types; }

	int getValue(int i) { return values[i]; }
	int getType(int i) { return types[i]; }

	int size() { return values.length; }
}
