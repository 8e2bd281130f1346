/*
 * Shows a modal progress dialog, centred on the document frame, while a separate thread prints the
 * frame's pages and writes progress into the dialog's label. The thread starts when the window
 * opens and disposes of the dialog when printing returns. Cancel asks the frame to stop printing
 * and closes the dialog at once.
 */
package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PrintDialog
  extends Dialog
  implements ActionListener, Runnable
{

  private DocumentFrame doc;
  private PrintJob pj;

  private Label label;
  private Button cancelButton;

  private Thread thread;


  PrintDialog(
    DocumentFrame doc,
    PrintJob pj)
  {
    super(BrowserTools.findFrame(doc), "Printing", true);
    this.doc = doc;
    this.pj = pj;

    setLayout(new BorderLayout());

    label = new Label("Initializing printing", Label.CENTER);
    cancelButton = new Button("Cancel");
    cancelButton.addActionListener(this);
    add("Center", label);
    add("South", cancelButton);
    pack();

    Dimension dim = getSize();
    Point p = doc.getLocationOnScreen();
    Dimension d = doc.getSize();

    // Centres the dialog on the frame: a 400-wide frame at x 100 with a 200-wide dialog puts the
    // dialog at x 100 + (400 - 200) / 2 = 200.
    setLocation(
      p.x + (d.width - dim.width) / 2,
      p.y + (d.height - dim.height) / 2);

    // Printing starts once the dialog is open, so its dispose cannot come before the caller's show.
    thread = new Thread(this, "printer");
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) { thread.start(); }
    });
  }

  public void actionPerformed(
    ActionEvent e)
  {
    if (e.getSource() == cancelButton)
    {
      doc.stopPrinting();
      // The printing thread calls dispose again once printPages returns.
      dispose();
    }
  }

  public void run()
  {
    doc.printPages(pj, label);
    dispose();
  }

}
