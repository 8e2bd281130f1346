/*
 * Describes the Document panel to JavaBeans tools through a display name, icons chosen by the
 * requested kind, and a fixed set of property descriptors that name its getter and setter pairs.
 * The Document class is resolved once, when this class is initialized, and every method shares it.
 * getPropertyDescriptors builds new descriptors on each call, and getDefaultPropertyIndex is an
 * index into the array it returns.
 */
package ice.iblite;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DocumentBeanInfo extends SimpleBeanInfo
{
  /**
   * Static fields initialize in textual order, so the cache declared below is still null here;
   * classForName then runs once and its result fills both fields.
   */
  private static final Class documentClass =
    DocumentBeanInfo.documentClassCache != null ? DocumentBeanInfo.documentClassCache :
    (DocumentBeanInfo.documentClassCache = classForName("ice.iblite.Document"));


  /**
   * Any kind other than colour 16x16, mono 16x16 and mono 32x32, including ICON_COLOR_32x32, gets
   * the colour 32x32 image; loadImage looks the name up as a resource beside this class and yields
   * null if it is absent.
   */
  public Image getIcon(int iconType)
    {
      if (iconType == ICON_COLOR_16x16)
        return loadImage("ibicon16.gif");
      else if (iconType == ICON_MONO_16x16)
        return loadImage("ibicon16s.gif");
      else if (iconType == ICON_MONO_32x32)
        return loadImage("ibicon32s.gif");
      else
        return loadImage("ibicon32.gif");
    }

  public PropertyDescriptor[] getPropertyDescriptors()
    {
      try
          {
          // The two-argument constructor finds the getVersion and setVersion pair by name; an
          // introspection failure for any property lands in the catch below and becomes an Error.
          PropertyDescriptor pd_version = new 
            PropertyDescriptor("version", documentClass);
          
          PropertyDescriptor pd_name = new 
            PropertyDescriptor("name", documentClass);
          
          PropertyDescriptor pd_currentFrame = new 
            PropertyDescriptor("currentFrame", documentClass);
          
          PropertyDescriptor pd_currentLocation = new 
            PropertyDescriptor("currentLocation", documentClass);

          // Naming the String accessors makes tools see documentBase as a String, not the URL that
          // getDocumentBase returns.
          PropertyDescriptor pd_documentBase = new 
            PropertyDescriptor("documentBase", documentClass,
			       "getDocumentBaseString",
			       "setDocumentBaseString");
          
          PropertyDescriptor pd_documentTitle = new 
            PropertyDescriptor("documentTitle", documentClass);
          
          PropertyDescriptor pd_statusString = new 
            PropertyDescriptor("statusString", documentClass);

          PropertyDescriptor pd_parsingProgress = new 
            PropertyDescriptor("parsingProgress", documentClass);
          
          PropertyDescriptor pd_encoding = new 
            PropertyDescriptor("encoding", documentClass);
	  
          PropertyDescriptor pd_propfont = new 
            PropertyDescriptor("proportionalFont", documentClass);
          
          PropertyDescriptor pd_fixedfont = new 
            PropertyDescriptor("fixedFont", documentClass);
          
          PropertyDescriptor pd_scrollMode = new 
            PropertyDescriptor("scrollMode", documentClass);
          

          // set binding fields
          pd_currentFrame.setBound(true);
          pd_currentLocation.setBound(true);
          pd_documentBase.setBound(true);
          pd_documentTitle.setBound(true);
          pd_statusString.setBound(true);
          pd_parsingProgress.setBound(true);
          pd_propfont.setBound(true);
          pd_fixedfont.setBound(true);
          pd_scrollMode.setBound(true);

          pd_version.setBound(false);

          // Order matters: index 0, pd_currentFrame, is what getDefaultPropertyIndex reports as
          // the default property.
          PropertyDescriptor p[] = {pd_currentFrame, pd_currentLocation,
				    pd_documentBase, pd_encoding,
				    pd_documentTitle, pd_statusString,
				    pd_parsingProgress, pd_propfont, pd_fixedfont,
				     pd_scrollMode,
				    pd_version, pd_name};
          return p;
        } 
      catch (Exception e)
        {
          e.printStackTrace();
          throw new Error(e.toString());
        }
    }

  public int getDefaultPropertyIndex()
    {
      return 0;
    }

  public BeanDescriptor getBeanDescriptor()
    {
      // A null customizer class leaves editing to the tool's own property sheet.
      BeanDescriptor d = new BeanDescriptor(documentClass, null);
      d.setDisplayName("HTML Document");
      return d;
    }

  /**
     * Retrieves the <code>Class</code> instance associated
     * with the specified class name.
     */
    static Class classForName(String pClassName) {
        try {
            // Turning the checked exception into an Error lets the static field initializer call
            // this without a try block, so a missing Document class fails initialization of this
            // class.
            return Class.forName(pClassName);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

  static Class documentClassCache;
}
