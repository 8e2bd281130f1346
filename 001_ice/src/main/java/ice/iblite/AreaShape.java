package ice.iblite;

abstract class AreaShape {

    private String link;

    private String linkTargetFrame;

    /**
     * The base version returns false, so a shape that does not override this never matches a
     * point.
     */
    boolean isInside(int px, int py, int visibleWidth, int visibleHeight) {
        // override this
        return false;
    }

    AreaShape(String link, String linkTargetFrame) {
        this.link = link;
        this.linkTargetFrame = linkTargetFrame;
    }

    String getLink() {
        return link;
    }

    String getLinkTargetFrame() {
        return linkTargetFrame;
    }

    /**
     * Areas carry no form data, so nothing is ever posted.
     */
    String getOutputString() {
        return null;
    }

}
