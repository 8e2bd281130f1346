/*
 * Lifecycle flags are volatile, so a change made on one thread is seen by others.
 */
package ice.iblite;

/**
 * Applet状态
 *
 */
class AppletStatus {
     volatile boolean running = false;
     volatile boolean initialized = false;
     volatile boolean visible = false;
     volatile boolean focused = false;
     volatile boolean destroyed = false;
}
