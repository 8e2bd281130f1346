/*
 * Enforces a sandbox around classes loaded by a BrowserClassLoader. Each check walks the call
 * stack through getClassContext and appletFrame to find the first class from such a loader; with
 * none, classLoaderDepth is -1, isTrusted holds and the operation passes, while otherwise most
 * checks throw BrowserSecurityException. checkConnect lets applet code reach only the host of its
 * URL security context. A thread-local flag in checkPermission and the inCheck field in
 * checkConnect and checkPackageAccess let checks caused by a running check pass. Thread checks
 * confine applet code to its loader's threadGroup, where getThreadGroup also puts its new threads.
 */
package ice.iblite;

import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;

class BrowserSecurityManager extends SecurityManager
{
  private boolean inCheck;

  /**
   * The context that BrowserClassLoader.getSecurityContext gives for the loader of the first
   * applet class on the stack, or null when no applet class is there.
   */
  public Object getSecurityContext()
  {
    ClassLoader loader = currentClassLoader();

    if(loader instanceof BrowserClassLoader)
      return BrowserClassLoader.getSecurityContext(loader);
    else
      return null;
  }

  /**
   * True only when no class from a BrowserClassLoader is on the stack; once one is, the code
   * counts as untrusted whatever its security context.
   */
  private boolean isTrusted()
  {
    if(classLoaderDepth() == -1)
      return true;

    if(getSecurityContext() == null)
      return false;

    return false;
  }

  // set while this thread's check runs: the checks that the check itself causes pass
  private static final ThreadLocal checking = new ThreadLocal();

  /** Code with no applet class on the stack is trusted; applet code goes to the policy. */
  public void checkPermission(Permission perm)
  {
    if(checking.get() != null)
      return;
    checking.set(Boolean.TRUE);
    try
    {
      if(!isTrusted())
        super.checkPermission(perm);
    }
    finally
    {
      // Cleared in finally, so a thrown SecurityException does not leave this thread exempt from
      // every later check.
      checking.remove();
    }
  }

  private boolean inClass(String name)
  {
    Class stack[] = getClassContext();

    for(int i = 0; i < stack.length; i++)
      if(stack[i].getName().equals(name))
        return true;
    return false;
  }

  public synchronized void checkCreateClassLoader()
  {
    // Only an applet frame at depth 2 is checked, and being untrusted it is refused; any other
    // depth, trusted code's -1 included, returns.
    switch(classLoaderDepth())
    {
      case 2:
        if(!isTrusted())
          throw new BrowserSecurityException("classloader");
      default:
        return;
    }
  }

  /** Applet code may manage only its own threads, those of its loader's group (or ended ones). */
  public synchronized void checkAccess(Thread t)
  {
    ThreadGroup group = t.getThreadGroup();

    if(group != null)
      checkAccess(group);
  }

  public synchronized void checkAccess(ThreadGroup g)
  {
    if(isTrusted())
      return;

    ThreadGroup own = appletThreadGroup();

    // parentOf is also true for the group itself, so applet code reaches its loader's group and
    // every group under it; with no group of its own it reaches none.
    if(own == null || !own.parentOf(g))
      throw new BrowserSecurityException("thread", g.getName());
  }

  /** Threads that applet code makes join its loader's group, so that it may manage them. */
  public ThreadGroup getThreadGroup()
  {
    ThreadGroup own = appletThreadGroup();

    // Without applet code, or once the loader's group is destroyed, new threads go to the default
    // group instead.
    return own == null || own.isDestroyed() ? super.getThreadGroup() : own;
  }

  private ThreadGroup appletThreadGroup()
  {
    ClassLoader loader = currentClassLoader();

    return loader instanceof BrowserClassLoader ? ((BrowserClassLoader)loader).threadGroup : null;
  }

  public synchronized void checkExit(int status)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("exit", String.valueOf(status));
  }
  
  public synchronized void checkExec(String cmd)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("exec", cmd);
  }

  public synchronized void checkLink(String lib)
  {
    // Native libraries are refused at depths 2 and 3 without asking isTrusted; at other depths the
    // call returns.
    switch(classLoaderDepth())
    {
      case 2:
      case 3:
        throw new BrowserSecurityException("link", lib);
      default:
        return;
    }
  }
  
  public synchronized void checkPropertiesAccess()
  {
    switch(classLoaderDepth())
    {
      case 2:
        throw new BrowserSecurityException("properties");
    }
  }
  
  public synchronized void checkPropertyAccess(String key)
  {
    // Order matters: a system property named "ice." plus the key and set to true, tested only at
    // depth 2, passes before the list of sensitive keys, so ice.user.home=true lets applet code
    // read user.home.
    if (isTrusted())
    {
      return;
    }

    /* If the key has been explicitly permitted, allow it. */
    if ((classLoaderDepth() == 2) &&
        ("true".equalsIgnoreCase(System.getProperty("ice." + key))))
    {
      return;
    }

    /* The verbose flag may always be read. */
    if (key.equals("ice.htmlbrowser.verbose"))
    {
      return;
    }

    /* Handle the known-sensitive properties. */
    if (key.equals("java.home") || key.equals("java.class.path") ||
        key.equals("user.name") || key.equals("user.home") ||
        key.equals("user.dir"))
    {
      throw new BrowserSecurityException("properties attempt to access " + key);
    }

    /* Allow the rest. */
  }

  public synchronized void checkRead(String file)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("file.read", file);
  }
  
  public void checkRead(String file, Object classloader)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("file.read", file);    
  }  

  public synchronized void checkWrite(String file)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("file.write", file);
  }
  
  public void checkDelete(String file)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("file.delete", file);
  }
  
  public synchronized void checkRead(FileDescriptor fd)
  {
    // Since && binds tighter than ||, an invalid descriptor is refused even for trusted code, and
    // applet code passes only while a java.net.SocketInputStream frame is on the stack.
    if(!isTrusted() && !inClass("java.net.SocketInputStream") || !fd.valid())
      throw new BrowserSecurityException("fd.read");
  }

  public synchronized void checkWrite(FileDescriptor fd)
  {
    if(!isTrusted() && !inClass("java.net.SocketOutputStream") || !fd.valid())
      throw new BrowserSecurityException("fd.write");
  }
  
  public synchronized void checkListen(int port)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("socket.listen", String.valueOf(port));
  }
  
  public synchronized void checkAccept(String host, int port)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("socket.accept", host + ":" + String.valueOf(port));
  }
  
  public void checkMulticast(InetAddress maddr)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("checkmulticast");
  }

  public void checkMulticast(InetAddress maddr, byte ttl)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("checkmulticast");
  }
  
  public synchronized void checkConnect(String host, int port)
  {
    // the look-ups of the check below pass, so the address comparison decides
    if(inCheck || isTrusted())
      return;

    Object context;

    // Applet code without a URL context may connect nowhere; with one, only to the host that URL
    // names.
    if(((context = getSecurityContext()) == null) || !(context instanceof URL))
      throw new BrowserSecurityException("checkConnect", "To " + host + ":" + port);

    checkConnect(((URL)context).getHost(), host);
  }

  private synchronized void checkConnect(String fromhost, String tohost)
  {
    // InetAddress.getByName calls checkConnect itself; with inCheck set, those nested calls return
    // at once.
    inCheck = true;

    try
    {
      // Equal names pass without a look-up; otherwise both are resolved and compared, so code from
      // a host may use the literal address that host resolves to. A name that cannot be resolved
      // is refused.
      if(fromhost.equals(tohost))
        return;

      InetAddress addr = InetAddress.getByName(tohost);

      if(!InetAddress.getByName(fromhost).equals(addr))
        throw new BrowserSecurityException("checkConnect", "To " + tohost + " From " + fromhost + "\nURL = " + getSecurityContext());
    } catch(UnknownHostException e) {
      throw new BrowserSecurityException("checkConnect", "To " + tohost + " From " + fromhost);
    }
    finally
    {
      inCheck = false;
    }
  }
  
  public void checkConnect(String host, int port, Object context)
  {
    // The caller's own context is checked first, then the host of the given URL context; any other
    // kind of context is refused.
    checkConnect(host, port);
    if (context != null) {
	if (context instanceof URL) {
	    checkConnect(((URL)context).getHost(), host);
	} else {
	    throw new BrowserSecurityException("checkConnect (unknown context)", "To " + host);
	}
    }
    return;
  }
  
  public synchronized boolean checkTopLevelWindow(Object window)
  {
    // Returning false rather than throwing still lets applet code open a window, which AWT then
    // shows with a warning.
    if(!isTrusted())
      return false;
      
    return(true);
  }  

  public synchronized void checkPackageAccess(String pkg)
  {
    // a class the check itself loads is not checked again
    if(inCheck || isTrusted())
      return;
      
    int offset;

    inCheck = true;
    try
    {
    // Tests every dotted prefix but not the full name: for "a.b.c", the properties
    // package.restrict.access.a and package.restrict.access.a.b; a name without a dot tests
    // nothing.
    for(offset = pkg.indexOf('.'); offset > 0; offset = pkg.indexOf('.', offset + 1))
    {
      String subpkg = pkg.substring(0, offset);

      if(Boolean.getBoolean("package.restrict.access." + subpkg))
      {
        throw new BrowserSecurityException("checkpackageaccess", pkg);
      }
    }
    }
    finally
    {
      inCheck = false;
    }
  }

  public synchronized void checkPackageDefinition(String pkg)
  {
    if(isTrusted())
      return;

    int offset;

    for(offset = pkg.indexOf('.'); offset > 0; offset = pkg.indexOf('.', offset + 1))
    {
      String subpkg = pkg.substring(0, offset);

      if(Boolean.getBoolean("package.restrict.definition." + subpkg))
      {
        throw new BrowserSecurityException("checkpackagedefinition", pkg);
      }
    }
  }

  public synchronized void checkSetFactory()
  {
    switch(classLoaderDepth())
    {
      case 2:
        if(!isTrusted())
          throw new BrowserSecurityException("cannotsetfactory");
      default:
        return;
    }
  }

  public void checkPrintJobAccess()
  {
    if(!isTrusted())
      throw new BrowserSecurityException("getPrintJob");
  }

  public void checkSystemClipboardAccess()
  {
    if(!isTrusted())
      throw new BrowserSecurityException("checksystemclipboardaccess");
  }

  public void checkAwtEventQueueAccess()
  {
    if(!isTrusted())
      throw new BrowserSecurityException("checkawteventqueueaccess");
  }

  public void checkMemberAccess(Class clazz, int which)
  {
    // Public members always pass; for other members, only code with no applet frame passes, or
    // applet code asking about a class from its own loader.
    if(which != Member.PUBLIC)
    {
      ClassLoader otherLoader = currentClassLoader();
      if(otherLoader != null && otherLoader != clazz.getClassLoader())
        throw new BrowserSecurityException("checkmemberaccess");
    }
  }

  public void checkSecurityAccess(String target)
  {
    if(!isTrusted())
      throw new BrowserSecurityException("checksecurityaccess", target);
  }

  public ClassLoader currentClassLoader()
  {
    Class loadedClass = currentLoadedClass();

    if(loadedClass == null)
      return null;

    return loadedClass.getClassLoader();
  }

  public Class currentLoadedClass()
  {
    // Get the current stack trace.  Walk back until
    // there is a Class from a BrowserClassLoader.
    Class stack[] = getClassContext();
    int i = appletFrame(stack);

    return i < 0 ? null : stack[i];
  }

  public int classLoaderDepth()
  {
    // Get the current stack trace.  Walk back until
    // there is a Class from a BrowserClassLoader.
    Class stack[] = getClassContext();
    int i = appletFrame(stack);

    // The applet frame's index in getClassContext minus one, or -1 when there is no applet frame;
    // the checks compare this with fixed depths.
    return i < 0 ? -1 : i - 1;
  }

  /**
   * The first frame of a class from a BrowserClassLoader, or -1. As for doPrivileged, the
   * frames below the caller of AccessController do not count.
   */
  private int appletFrame(Class stack[])
  {
    for(int i = 0; i < stack.length; i++)
    {
      if(stack[i].getClassLoader() instanceof BrowserClassLoader)
        return i;
      // At the outermost AccessController frame, only the frame just past it, the caller of
      // doPrivileged, decides: for check, action, AccessController, library, applet, the library
      // class is found, so the result is -1 and the action runs trusted.
      if(stack[i] == AccessController.class && i + 1 < stack.length && stack[i + 1] != AccessController.class)
        return stack[i + 1].getClassLoader() instanceof BrowserClassLoader ? i + 1 : -1;
    }

    return -1;
  }
}
