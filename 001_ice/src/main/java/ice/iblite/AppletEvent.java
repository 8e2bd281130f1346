/*
 * Carries one applet signal: an id plus, depending on the constructor used, either a new size or a
 * URL with its target frame; unused fields stay null.
 */
package ice.iblite;

import java.awt.Dimension;
import java.net.URL;

/**
 * 信号
 * 
 */
class AppletEvent {
    // applet信号编号
    int id;
    // new尺寸
    Dimension size;
    // new连接URL
    URL url;
    // new连接目标Frame
    String target;

    AppletEvent(int id) {
        this.id = id;
    }

    AppletEvent(int id, Dimension size) {
        this.id = id;
        this.size = size;
    }

    AppletEvent(int id, URL url, String target) {
        this.id = id;
        this.url = url;
        this.target = target;
    }

}
