/*
 * Places a Browser component under a row of Back, Forward and Home buttons. The view starts at the
 * given URL, and Home returns to it. As a Printable it prints a single page by painting the whole
 * panel at the page's printable origin.
 */
package ixdaDor;

import ice.iblite.Browser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JPanel;

public class HtmlNavPanel extends JPanel implements Printable {
    
    private Browser centerPanel = null;
    private String home = null;

    public HtmlNavPanel(String url) {
      super (new BorderLayout());
      // Kept so the Home button can return to the starting URL.
      home = url;
      JPanel navPanel = new JPanel();
      centerPanel = new Browser();
      centerPanel.setCurrentLocation(url);
      JButton back = new JButton("Back");
      back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                centerPanel.goBack();
            }
        });
        JButton forward = new JButton("Forward");
        forward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                centerPanel.goForward();
            }
        });
        JButton homeButton = new JButton("Home");
        homeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                centerPanel.setCurrentLocation(home);
            }
        });
        navPanel.add(back);
        navPanel.add(forward);
        navPanel.add(homeButton);
        add(navPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
    }
    
    public int print (Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
        // Only page index 0 exists; returning NO_SUCH_PAGE tells the print job to stop.
        if (pageIndex >= 1)
            return Printable.NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D)graphics;
        // Moves the origin into the printable area so the panel is not drawn into the page
        // margins.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.setFont( new Font( "Monospaced", Font.PLAIN, 12));
        paint(g2);
        return Printable.PAGE_EXISTS;
    }
}
