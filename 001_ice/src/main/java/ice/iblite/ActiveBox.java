package ice.iblite;

/**
 * A active Box handles a special part in the document, such as an applet or image,
 * which can be shown, hidden or interrupted.
 */
interface ActiveBox {
     // 激活显示
     void activeShow();

     // 隐藏激活
     void activeHide();

     // 要求停止运行
     void activeInterrupt();
}
