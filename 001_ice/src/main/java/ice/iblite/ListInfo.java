package ice.iblite;

/**
* Struct that holds info about a nested listed.
*
*/
final class ListInfo {
	/**
	 * -1 until init or setType is called; init sets UNORDERED rather than going back to -1.
	 */
	private int type    = -1;
	private int subType;
	/**
	 * Number given to the next item created; it starts at 1.
	 */
	private int count   = 1;

	public static final  int UNORDERED  = 0;
	public static final  int ORDERED    = 1;
	public static final  int MENU       = 2;
	public static final  int DIRECTORY  = 3;

	// Unordered list subTypes.
	public static final  int UL_DISC    = 0;
	public static final  int UL_CIRCLE  = 1;
	public static final  int UL_SQUARE  = 2;

	// Ordered list subTypes.
	public static final  int OL_NUM = 0;
	public static final  int OL_A   = 1; // upper case
	public static final  int OL_a   = 2; // lower case
	public static final  int OL_I   = 3; // upper case
	public static final  int OL_i   = 4; // lower case

	/**
	* Resets struct fields to their default values.
	*/
	public void init() {
		type = UNORDERED;
		subType = UL_DISC;
		count = 1;
	}

	/**
	* Sets the list type.
	*/
	public void setType(int type) {
		this.type = type;
	}

	/**
	* Returns the list type.
	*/
	public int getType() {
		return type;
	}

	/**
	* Sets the list subType.
	*/
	public void setSubType(int subType) {
		this.subType = subType;
	}

	/**
	* Sets the current count.
	*/
	public void setCount(int count) {
		this.count = count;
	}

	/**
	* Creates a new list item and increments the item count.
	*/
	public BoxListItem newBoxListItem(DocContainer doc, int fontIdx) {
		 // Each item gets the current count and the count then advances, so items are numbered 1,
		 // 2, 3 unless setCount changes the start.
		 BoxListItem listItem = new BoxListItem(doc, fontIdx, type, subType, count);
		 count++;
		 return listItem;
	}
}
