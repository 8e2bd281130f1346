package ice.iblite;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

/**
 * <h1>BeanInfo class for the browser bean. </h1>
 * @see ice.iblite.Browser
 */
public class BrowserBeanInfo extends DocumentBeanInfo
{

static Class beanClassCache;

/**
 * The class is looked up once by name and kept in beanClassCache. A missing class surfaces as
 * NoClassDefFoundError.
 */
private static final Class beanClass =
  (beanClassCache!=null) ? beanClassCache : (beanClassCache=classForName("ice.iblite.Browser"));
static Class classForName(String className)
{
  try {
    return Class.forName(className);
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}

public PropertyDescriptor[] getPropertyDescriptors()
{
  try
  {
    PropertyDescriptor[] pd = super.getPropertyDescriptors();
    // Copies the inherited descriptors and appends cacheSize last as a bound property.
    PropertyDescriptor[] pd2 = new PropertyDescriptor[pd.length+1];

    int i;
    for (i=0; i<pd.length; i++)
      pd2[i] = pd[i];
    PropertyDescriptor property = new PropertyDescriptor("cacheSize", beanClass);
    property.setBound(true);
    pd2[i] = property;
    return pd2;
  }
  catch (Exception ie)
  {
    // Any introspection failure, such as a missing getter or setter, becomes an Error.
    throw new Error(ie.toString());
  }
}

/**
 * A bean always has a "default" property  <br>
 * that may be chosen by a Bean builder tool.
 * Here we return index 0, the first inherited property.
 */

public int getDefaultPropertyIndex()
{
  return 0 ;
}

/**
  * The method returns information about the bean as a whole.
  */
public BeanDescriptor getBeanDescriptor()
{
    // No customizer class is supplied.
    BeanDescriptor bd = new BeanDescriptor(beanClass, null);
    bd.setDisplayName("HTML Browser");
    return bd;
}

} // BrowserBeanInfo
