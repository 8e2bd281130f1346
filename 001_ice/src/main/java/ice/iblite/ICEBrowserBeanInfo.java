/*
 * Describes the ICEBrowser class to JavaBeans tools: an icon for each requested type, five
 * property descriptors and a display name. The described class is looked up by name once, while
 * this class is initialized. If that lookup fails, class initialization fails with
 * NoClassDefFoundError. If a property descriptor cannot be built, the call fails with an Error.
 */
package ice.iblite;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
* BeanInfo for the ICEBrowser class
*
*/
public class ICEBrowserBeanInfo extends SimpleBeanInfo {

	/**
	* Icon of variable type.
	* COLOR_16x16=1, COLOR_32x32=2, MONO_16x16=3, MONO_32x32=4.
	*/
	public Image getIcon(int iconType) {
		// Any type other than the three tested, including ICON_COLOR_32x32, gets the 32x32 color
		// image.
		if (iconType == BeanInfo.ICON_COLOR_16x16) {
			return loadImage("ibicon16.gif");
		} else if (iconType == BeanInfo.ICON_MONO_16x16) {
			return loadImage("ibicon16s.gif");
		} else if (iconType == BeanInfo.ICON_MONO_32x32) {
			return loadImage("ibicon32s.gif");
		} else
			return loadImage("ibicon32.gif");
	}

    // this is the class we're describing
	private static final Class browserClass = (ICEBrowserBeanInfo.cachedClass != null) ? ICEBrowserBeanInfo.cachedClass : (ICEBrowserBeanInfo.cachedClass = classForName("ice.iblite.ICEBrowser"));
	/**
	 * This field has no initializer, so the value stored while browserClass is initialized is not
	 * reset afterwards.
	 */
	static Class cachedClass;

	/**
	* @return a PropertyDescriptor[] describing the public properties.
	*/
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor visibleControl = new PropertyDescriptor("visibleControl", browserClass);
			PropertyDescriptor visibleStatus = new PropertyDescriptor("visibleStatus", browserClass);
			PropertyDescriptor currentLocation = new PropertyDescriptor("currentLocation", browserClass);
			PropertyDescriptor version = new PropertyDescriptor("version", browserClass);
			PropertyDescriptor name = new PropertyDescriptor("name", browserClass);

			// The name property is not marked and keeps the descriptor default.
			currentLocation.setBound(true);
			visibleControl.setBound(true);
			visibleStatus.setBound(true);
			version.setBound(false);

			// Order matters here: default index 0 selects currentLocation, not the first
			// descriptor created.
			PropertyDescriptor rv[] = {currentLocation, visibleControl, visibleStatus, version, name};
			return rv;
		} catch (Exception e) {
			throw new Error(e.toString());
		}
	}

	/**
	* @return the default property index.
	*/
	public int getDefaultPropertyIndex() {
		return 0;
	}

	/**
	* @return the BeanDescriptor for ICEBrowser
	*/
	public BeanDescriptor getBeanDescriptor() {
		// A null customizer class means no customizer is supplied.
		BeanDescriptor bd = new BeanDescriptor(browserClass, null);
		bd.setDisplayName("ICE Browser");
		return bd;
	}

	/**
	* Utility function for loading static Class objects.
	*/
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked because a static initializer cannot throw a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
