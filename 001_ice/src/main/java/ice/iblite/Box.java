package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * 绘制基类
 * 各子组件均作为相应子类型现实之Box呈现
 */
abstract class Box {

    /**
     * 盒子所属doc
     */
    protected DocContainer doc;

    protected String link;
    protected String linkTargetFrame;
    protected String anchor;
    /**
     * Text colour defaults to black. backColor stays null until setBackColor is called.
     */
    protected Color color = Color.black, backColor;
    protected int attrib = 0;
    protected int ox;
    protected int oy;
    protected int width;
    protected int height;
    /**
     * A line may break before a new box unless setBreakBefore(false) is called.
     */
    protected boolean breakBefore = true;
    protected boolean selected = false;

    /**
     * 上级Box
     */
    private Box parent;
    private Box next;

    static final int ALIGN_NONE = 0;
    static final int ALIGN_LEFT = 1;
    static final int ALIGN_CENTER = 2;
    static final int ALIGN_RIGHT = 3;

    static final int FLOAT_LEFT = 4;
    static final int FLOAT_RIGHT = 5;
    static final int CLEAR_LEFT = 6;
    static final int CLEAR_RIGHT = 7;
    static final int CLEAR_ALL = 8;
    static final int INDENT_IN = 9;
    static final int INDENT_OUT = 10;
    static final int LIST_BULLET = 11;

    /**
     * 构造函数
     *
     * @param doc The DocContainer which this Box belongs to
     */
    Box(DocContainer doc) {
        this.doc = doc;
        // A box starts at -1000,-1000 with zero size until setOrigin and resize give it a position
        // and size.
        this.oy = - 1000;
        this.ox = - 1000;
        this.height = 0;
        this.width = 0;
        this.parent = null;
    }

    /**
     * 取父容器
     * @return
     */
    final Box getParent(){
        return parent;
    }

    /**
     * 设置父容器
     * @param box
     */
    final void setParent(Box box){
        this.parent = box;
    }

    /**
     * 呈现
     * @param g
     */
    void paint(Graphics g) {
    }

    /**
     * 页面链中的下一个Box
     */
    Box next() {
        return next;
    }

    void setNext(Box b) {
        next = b;
    }

    /**
     * 更新
     */
    void layout(int width, boolean atLineStart){}

    /**
     * 基线（距盒顶）
     */
    int getBaseline() {
        return height;
    }

    /**
     * 设置原始位置
     *
     * @param x x坐标
     * @param y y坐标
     */
    void setOrigin(int x, int y) {
        this.ox = x;
        this.oy = y;
    }

    /**
     * 获取原始位置
     *
     * @return 原始位置X，Y坐标
     */
    Point getOrigin(){
        // A new Point is returned on each call, so changing it does not move the box.
        return new Point(ox, oy);
    }

    /**
     * 获取大小
     *
     * @return 实际大小
     */
    Dimension getSize(){
        // A new Dimension is returned on each call; use resize to change the size.
        return new Dimension(width, height);
    }

    protected void resize(int w, int h){
        width = w;
        height = h;
    }

    /**
     * 鼠标事件
     *
     * @param x 本容器x坐标
     * @param y 本容器y坐标
     *
     * @return 包容本坐标的Box
     */
    Box mouseClicked(int x, int y){
        // Only a box that carries a link is a click target; otherwise this returns null.
        Box target = null;
        if(link != null){
             target = this;
        }
        return target;
    }

    /**
     * 处理鼠标移动
     *
     * @param x 本容器x坐标
     * @param y 本容器y坐标
     *
     * @return 包含本坐标的Box
     */
    Box mouseMoved(int x, int y) {
        // Same rule as mouseClicked: a box without a link reports no hit.
        if (link != null) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * 获取高度
     * @return
     */
    int getHeight() {
        return height;
    }

    /**
     * 设置属性值
     * @param attrib
     */
    void setAttrib(int attrib) {
        this.attrib = attrib;
    }

    /**
     * 获取属性值
     * @return
     */
    int getAttrib(){
        return this.attrib;
    }

    /**
     * 设置链接
     * @param link
     * @param linkTargetFrame
     */
    void setLink(String link, String linkTargetFrame){
        this.link = link;
        this.linkTargetFrame = linkTargetFrame;
    }

    /**
     * 获取链接目标框
     * @return
     */
    String getLinkTargetFrame(){
        return this.linkTargetFrame;
    }

    /**
     * 获取链接
     * @return
     */
    String getLink(){
        return this.link;
    }

    /**
     * 获取输出串
     * @return
     */
    String getOutputString(){
        return null;
    }

    /**
     * 设置锚指点名称 eg: #a1
     * @param anchor
     */
    void setAnchor(String anchor){
        this.anchor = anchor;
    }

    /**
     * 查找锚点，实现定位
     * @param anchor 锚点名称
     * @return 找到的锚点Box
     */
    Box findAnchor(String anchor){
        // A null argument throws here. A box whose own anchor is null never matches.
        if(anchor.equals(this.anchor)){
            return this;
        }
        return null;
    }

    /**
     * 设置颜色
     * @param color
     */
    void setColor(Color color){
        this.color = color;
    }

    /**
     * 设置背景色
     * @param backColor
     */
    void setBackColor(Color backColor){
        this.backColor = backColor;
    }

    /**
     * 设置换行
     * @param breakBefore
     */
    void setBreakBefore(boolean breakBefore) {
        this.breakBefore = breakBefore;
    }

    /**
     * 查看是否有换行
     * @return
     */
    boolean isBreakBefore(){
        return this.breakBefore;
    }

    /**
     * 设置选择
     * @param selected
     */
    void setSelected(boolean selected){
        this.selected = selected;
    }

    /**
     * 查看是否已选择
     * @return
     */
    boolean isSelected(){
        return this.selected;
    }

    /**
     * 获取字串描述
     * @return
     */
    public String toString() {
        // Lists the class, origin, size and link on one line.
        return "Box [" + getClass().getName() + "] " +
            ox + ", " + oy + "; " +  width + ", " + height + " link="+link;
    }
}
