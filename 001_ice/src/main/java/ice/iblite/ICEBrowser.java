/*
 * Wraps a Browser in a panel with a control bar on top and a status bar below. Button presses and
 * Enter in the location field become Browser navigation calls in actionPerformed. In the other
 * direction, the panel listens to the Browser's property changes: it copies the status, progress
 * and location into its labels and field, and re-fires currentLocation and documentTitle from
 * itself. The first location set also becomes the Home target. main shows the panel in a window
 * and loads the location given as its first argument.
 */
package ice.iblite;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The browser bean: a Browser with a control bar (location, back, forward, reload, stop, home)
 * and a status bar (status string, parsing progress).
 */
public class ICEBrowser extends JPanel implements ActionListener, PropertyChangeListener
{
    private Browser browser = new Browser();
    private JPanel controlBar = new JPanel(new BorderLayout());
    private JPanel statusBar = new JPanel(new BorderLayout());
    private JTextField locationField = new JTextField();
    private JLabel statusLabel = new JLabel(" ");
    private JLabel progressLabel = new JLabel(" ");
    private String homeLocation;

    public ICEBrowser()
    {
	super(new BorderLayout());
	JPanel buttons = new JPanel();
	// Each JButton's action command defaults to its label, so actionPerformed matches these exact
	// strings; renaming a label stops its button from dispatching.
	String[] names = { "Back", "Forward", "Reload", "Stop", "Home" };
	for (int i = 0; i < names.length; i++) {
	    JButton b = new JButton(names[i]);
	    b.addActionListener(this);
	    buttons.add(b); }
	controlBar.add(buttons, BorderLayout.WEST);
	controlBar.add(locationField, BorderLayout.CENTER);
	locationField.addActionListener(this);
	statusBar.add(statusLabel, BorderLayout.CENTER);
	statusBar.add(progressLabel, BorderLayout.EAST);
	add(controlBar, BorderLayout.NORTH);
	add(browser, BorderLayout.CENTER);
	add(statusBar, BorderLayout.SOUTH);
	browser.addPropertyChangeListener(this);
    }

    public void actionPerformed(ActionEvent e)
    {
	String cmd = e.getActionCommand();
	// The source is tested first because a text field's action command defaults to its text, so
	// typing "Back" must still load a location rather than go back.
	if (e.getSource() == locationField) browser.gotoLocation(locationField.getText());
	else if (cmd.equals("Back")) browser.goBack();
	else if (cmd.equals("Forward")) browser.goForward();
	else if (cmd.equals("Reload")) browser.reload();
	else if (cmd.equals("Stop")) browser.htmlInterrupt();
	else if (cmd.equals("Home") && homeLocation != null) browser.gotoLocation(homeLocation);
    }

    public void propertyChange(final PropertyChangeEvent e)
    {
	// Loader threads fire too; the bars are updated on the event thread only.
	if (!SwingUtilities.isEventDispatchThread()) {
	    // Re-posts the same event; the re-entered call then runs on the event thread and takes the
	    // branch below.
	    SwingUtilities.invokeLater(new Runnable() { public void run() { propertyChange(e); } });
	    return; }
	String what = e.getPropertyName();
	// The trailing space keeps the label from collapsing to zero height when the status is empty,
	// as the initial " " does.
	if (what.equals("statusString")) statusLabel.setText(browser.getStatusString() + " ");
	else if (what.equals("parsingProgress")) progressLabel.setText(browser.getParsingProgress());
	else if (what.equals("currentLocation")) {
	    locationField.setText(browser.getCurrentLocation());
	    // The event comes from this bean with a null old value, so it is delivered even when the
	    // location did not change.
	    firePropertyChange("currentLocation", null, browser.getCurrentLocation()); }
	else if (what.equals("documentTitle")) firePropertyChange("documentTitle", null, browser.getDocumentTitle());
    }

    public void setCurrentLocation(String loc)
    {
	// Only the first call sets Home, so Home does nothing until a location has been set.
	if (homeLocation == null) homeLocation = loc;
	browser.setCurrentLocation(loc);
    }

    public String getCurrentLocation() { return browser.getCurrentLocation(); }

    public void setVisibleControl(boolean b)
    {
	// The old visibility is read before the change; when it equals the new one, the boolean
	// firePropertyChange sends no event.
	boolean old = controlBar.isVisible();
	controlBar.setVisible(b);
	// Revalidating lets the BorderLayout give the bar's space to the browser.
	revalidate();
	firePropertyChange("visibleControl", old, b);
    }

    public boolean getVisibleControl() { return controlBar.isVisible(); }

    public void setVisibleStatus(boolean b)
    {
	boolean old = statusBar.isVisible();
	statusBar.setVisible(b);
	revalidate();
	firePropertyChange("visibleStatus", old, b);
    }

    public boolean getVisibleStatus() { return statusBar.isVisible(); }

    public String getVersion() { return Document.theVersion; }

    /** The version is fixed; the setter is there for bean tools only. */
    public void setVersion(String v) {}

    public static void main(String[] args)
    {
	final JFrame frame = new JFrame();
	final ICEBrowser ib = new ICEBrowser();
	ib.addPropertyChangeListener("documentTitle", new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) { frame.setTitle((String)e.getNewValue()); } });
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) { System.exit(0); } });
	frame.getContentPane().add(ib);
	frame.setSize(800, 600);
	frame.setVisible(true);
	// The argument goes through setCurrentLocation, so it also becomes the Home location.
	if (args.length > 0) ib.setCurrentLocation(args[0]);
    }
}
