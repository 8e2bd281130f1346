/*
 * Thread group for applet threads that caps their priority one below normal.
 */
package ice.iblite;

class BrowserAppletThreadGroup extends ThreadGroup {

  BrowserAppletThreadGroup(String name) {
    this(Thread.currentThread().getThreadGroup(), name);
  }

  BrowserAppletThreadGroup(ThreadGroup parent, String name) {
    super(parent, name);
    setMaxPriority(Thread.NORM_PRIORITY - 1);
  }
}
