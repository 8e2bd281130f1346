/*
 * Form control contract: indexed name/value pairs for submission, plus restoring defaults.
 */
package ice.iblite;

interface FormEntry {

	int getNumValues();
	String getName(int i);
	String getValue(int i);
	void reset();
}
