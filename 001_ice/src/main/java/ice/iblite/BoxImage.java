/*
 * Draws an image in the page. The constructor resolves the source against the page, fetches the
 * image and starts preparing it with this box as observer. imageUpdate then lays the page out
 * again when a size that the tag left open arrives, and repaints as pixels come in. hit turns a
 * pointer position into a link from a client-side map or a server-side map. The ActiveBox calls
 * stop repaints while hidden and stop observing once interrupted.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An IMG: loaded through BrowserURLLoader, sized by WIDTH/HEIGHT or by the image itself once
 * known, framed in the link colour when linked, with a client side (USEMAP) or server side
 * (ISMAP) image map.
 */
class BoxImage extends Box implements ActiveBox, ImageObserver
{
    protected Image image;
    private int reqWidth, reqHeight;
    private int hspace, vspace, border;
    /** 2 top, 1 middle, 0 bottom (baseline). */
    private int vAlign;
    private String mapName;
    private String serverLink;
    private boolean visible = true;
    private boolean interrupted;
    private boolean failed;

    BoxImage(DocContainer doc, String src, int w, int h)
    {
        super(doc);
        reqWidth = w;
        reqHeight = h;
        try {
            URL url = new URL(doc.getDocumentBase(), src);
            image = new BrowserURLLoader(url).getImage();
        } catch (MalformedURLException e) {
            // A failed image is painted as a grey outline instead of a picture.
            failed = true;
        }
        if (image != null)
            Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
        else
            failed = true;
        // The outer size adds spacing and border on both sides. For example, width 100, HSPACE 4
        // and border 2 give 112. The image's own sizes count as 0 until they are known.
        resize(imageWidth() + 2 * (hspace + border), imageHeight() + 2 * (vspace + border));
    }

    void setImageMap(String name)
    {
        // Only the part after the last '#' is kept: "#nav" and "p.html#nav" both give "nav", and a
        // name without '#' is kept whole.
        mapName = name.substring(name.lastIndexOf('#') + 1);
    }

    void setServerMap(boolean on)
    {
        // The link set so far becomes the server map's base, so this must follow setLink or it
        // stores null.
        serverLink = on ? link : null;
    }

    void setLink(String link, String target)
    {
        super.setLink(link, target);
        // A linked image gets a 2-pixel frame.
        border = link != null ? 2 : 0;
    }

    void setVAlign(int v) { vAlign = v; }
    void setHSpace(int h) { hspace = h; }
    void setVSpace(int v) { vspace = v; }

    /** The width shown: WIDTH when given, else the image's own, 0 while unknown. */
    private int imageWidth()
    {
        if (reqWidth > 0) return reqWidth;
        // getWidth reports -1 until the image's size is known.
        int w = image == null ? -1 : image.getWidth(this);
        return w < 0 ? 0 : w;
    }

    private int imageHeight()
    {
        if (reqHeight > 0) return reqHeight;
        int h = image == null ? -1 : image.getHeight(this);
        return h < 0 ? 0 : h;
    }

    void layout(int containerWidth, boolean atLineStart)
    {
        resize(imageWidth() + 2 * (hspace + border), imageHeight() + 2 * (vspace + border));
    }

    int getBaseline()
    {
        // Top alignment puts the baseline one ascent of font 3 below VSPACE, clipped to the box
        // height. Middle alignment uses half the height, and bottom alignment uses the height less
        // VSPACE.
        if (vAlign == 2)
            return Math.min(height, vspace + doc.getFontMetrics(3).getAscent());
        if (vAlign == 1)
            return height / 2;
        return height - vspace;
    }

    void paint(Graphics g)
    {
        int x = hspace, y = vspace;
        int w = imageWidth(), h = imageHeight();
        if (border > 0) {
            g.setColor(color);
            // The frame is drawn as one ring per pixel from the outside in. With border 2, the
            // outer ring covers w + 4 pixels and the inner ring w + 2.
            for (int i = 0; i < border; i++)
                g.drawRect(x + i, y + i, w + 2 * (border - i) - 1, h + 2 * (border - i) - 1);
        }
        if (image != null && !failed)
            g.drawImage(image, x + border, y + border, w, h, this);
        else if (w > 0 && h > 0) {
            g.setColor(Color.gray);
            g.drawRect(x + border, y + border, w - 1, h - 1);
        }
    }

    /**
     * Called as the image arrives: a size that was not given in the tag lays the page out again,
     * pixels repaint the box.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
    {
        // Returning false stops further updates once the page has been interrupted.
        if (interrupted)
            return false;
        if ((flags & (ERROR | ABORT)) != 0) {
            failed = true;
            doc.repaint(this);
            return false;
        }
        // The page is laid out again only when the tag left a dimension open and the outer size
        // would change. layout(0, false) resizes this box alone, since its container width is
        // unused; then the whole page follows.
        if ((flags & (WIDTH | HEIGHT)) != 0 && (reqWidth <= 0 || reqHeight <= 0)
            && (imageWidth() + 2 * (hspace + border) != width
                || imageHeight() + 2 * (vspace + border) != height)) {
            layout(0, false);
            doc.layout(true, false);
        }
        if (visible && (flags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0)
            doc.repaint(this);
        // Updates are requested until all bits have arrived.
        return (flags & ALLBITS) == 0;
    }

    /** The image map's shape under x,y (box coordinates) gives the link, or ISMAP appends x,y. */
    private Box hit(int x, int y)
    {
        // The position is shifted from box coordinates to image coordinates.
        x -= hspace + border;
        y -= vspace + border;
        if (mapName != null) {
            ImageMap map = doc.getMap(mapName);
            // A hit on a map shape sets the link and target from that shape. A miss clears the
            // link, so every move overwrites the field.
            if (map != null && map.findShape(x, y, imageWidth(), imageHeight())) {
                link = map.getLink();
                linkTargetFrame = map.getLinkTargetFrame();
                return link != null ? this : null;
            }
            link = null;
            return null;
        }
        if (serverLink != null)
            link = serverLink + "?" + x + "," + y;
        return link != null ? this : null;
    }

    Box mouseClicked(int x, int y) { return hit(x, y); }
    Box mouseMoved(int x, int y) { return hit(x, y); }

    public void activeShow() { visible = true; }
    public void activeHide() { visible = false; }

    public void activeInterrupt() { interrupted = true; }
}
