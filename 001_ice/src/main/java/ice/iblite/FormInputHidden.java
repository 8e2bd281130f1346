/*
 * Form entry holding one fixed name/value pair; the index is ignored, and reset does nothing
 * because nothing changes.
 */
package ice.iblite;

class FormInputHidden implements FormEntry {

	protected FormInfo form;
	private String name;
	private String value;

	FormInputHidden(FormInfo form, String name, String value) {

		this.form = form;
		this.name = name;
		this.value = value;
	}

	public int getNumValues() {

		return 1;
	}

	public String getName(int i) {

		return name;
	}

	public String getValue(int i) {

		return value;
	}

	public void reset() {
	}
}
