/*
 * Builds the profiler front end's main window. Three text fields give the working directory, the
 * Java command line and the output name. One button either starts a runController thread that runs
 * the command and writes into the Output tab, or aborts the run in progress. setHTMLTab later
 * swaps the Results and Charts tabs, on the event thread, for a browsing panel on the HTML page
 * and a chart panel on the XML profile. printResults prints the results panel that setHTMLTab last
 * installed. theFrame is a static reference to the window; main sets it, and the runController
 * test sets it before a run.
 */
package ixdaDor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// The front end's window: run controls, the run's output, the results pages and the charts.
public class ixdaDorFrame extends JFrame implements ActionListener
{
	/**
	 * Null until main or a test assigns a window.
	 */
	static ixdaDorFrame theFrame;

	/**
	 * Defaults to the directory the front end was started in, and is also the base for a relative
	 * output name.
	 */
	private JTextField workDir = new JTextField(System.getProperty("user.dir"), 40);
	private JTextField cmdLine = new JTextField(40);
	private JTextField outName = new JTextField("run1", 40);
	private JButton runButton = new JButton("Run   ");
	private ixdaDorTextArea output = new ixdaDorTextArea();
	private JTabbedPane tabs = new JTabbedPane();
	private HtmlNavPanel results;
	/**
	 * The thread of the current or last run; it is null before the first Run.
	 */
	private runController runner;
	private Vector chartList;

	public ixdaDorFrame()
	{
		super("ixdaDor");
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		JPanel controls = new JPanel(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		// HORIZONTAL fill, together with the weightx of 1.0 set in addRow, lets the text fields
		// take all spare width while the labels keep their natural size.
		g.fill = GridBagConstraints.HORIZONTAL;
		addRow(controls, g, 0, "Working directory", workDir);
		addRow(controls, g, 1, "Java command line", cmdLine);
		addRow(controls, g, 2, "Output name", outName);
		// The run button sits in column 2 of the first row, beside the working directory field.
		g.gridx = 2;
		g.gridy = 0;
		controls.add(runButton, g);
		runButton.addActionListener(this);

		JMenuItem print = new JMenuItem("Print results");
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				printResults();
			}
		});
		JMenu file = new JMenu("File");
		file.add(print);
		JMenuBar bar = new JMenuBar();
		bar.add(file);
		setJMenuBar(bar);

		// Tab order matters: setHTMLTab replaces tabs 1 and 2 by index.
		tabs.addTab("Output", new JScrollPane(output));
		tabs.addTab("Results", new JLabel("No results yet"));
		tabs.addTab("Charts", new JLabel("No results yet"));
		getContentPane().add(controls, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		setSize(1000, 750);
	}

	/**
	 * The constraints object is shared between rows, so each call sets gridx, gridy and weightx
	 * itself and no earlier row's values carry over.
	 */
	private static void addRow(JPanel p, GridBagConstraints g, int row, String label, JTextField field)
	{
		g.gridx = 0;
		g.gridy = row;
		g.weightx = 0.0;
		p.add(new JLabel(label + " "), g);
		g.gridx = 1;
		g.weightx = 1.0;
		p.add(field, g);
	}

	// Run starts the launcher on the command line; while a run goes on the same button aborts it.
	// The output path, absolute and without ".xml", reaches the profiled JVM as -Dixdador.output.
	public void actionPerformed(ActionEvent e)
	{
		// A click while a live, not yet aborted run exists only sets the abort flag and relabels
		// the button; it returns without starting another run.
		if (runner != null && runner.isAlive() && !runner.getAborted()) {
			runner.setAborted(true);
			runButton.setText("Run   ");
			return;
		}
		// Example: working directory /home/u and name run1 give /home/u/run1, passed as
		// -Dixdador.output=/home/u/run1 ahead of the user's command line.
		File out = new File(outName.getText());
		if (!out.isAbsolute())
			out = new File(workDir.getText(), outName.getText());
		String xmlOut = out.getAbsolutePath();
		// Cleared before the new runner starts, so the area shows only this run's output.
		output.setText("");
		runner = new runController(runButton);
		runner.setCommand(workDir.getText(), "-Dixdador.output=" + xmlOut + " " + cmdLine.getText(), output, xmlOut, true);
		runButton.setText("Abort");
		runner.start();
	}

	public void setChartList(Vector chartList)
	{
		this.chartList = chartList;
	}

	// Shows the results page (a file path) and the charts of the profile xmlOut + ".xml".
	public void setHTMLTab(final String htmlPath, final String xmlOut)
	{
		// invokeLater lets this method be called from any thread; the tab changes happen later, on
		// the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try {
					// The file path becomes a file: URL string for the browser panel. If that
					// fails, the error goes to the output area and both tabs stay as they were.
					results = new HtmlNavPanel(new File(htmlPath).toURI().toURL().toString());
				} catch (MalformedURLException e) {
					output.append("Cannot show " + htmlPath + ": " + e + "\n");
					return;
				}
				tabs.setComponentAt(1, results);
				ChartPanel charts = new ChartPanel();
				// The thread charter reads the run's start and end from the panel here, after
				// setSource has loaded the profile.
				charts.setSource(xmlOut);
				charts.addNewModule("gc", new GCCharter());
				charts.addNewModule("method_call", new MethodCharter());
				charts.addNewModule("thread", new ThreadCharter(charts.getStart(), charts.getEnd()));
				// Chart sizes itself to its parent, so a divider left to the preferred sizes ends up
				// squeezing the lists away.
				charts.setDividerLocation(charts.getLeftComponent().getPreferredSize().width);
				tabs.setComponentAt(2, charts);
				// Selects the Results tab, not the Charts tab.
				tabs.setSelectedIndex(1);
			}
		});
	}

	private void printResults()
	{
		// results stays null until setHTMLTab has succeeded once, so printing before any run only
		// shows a warning.
		if (results == null) {
			JOptionPane.showMessageDialog(this, "There are no results to print.", "ixdaDor", JOptionPane.WARNING_MESSAGE);
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(results);
		try {
			// Printing happens only when the user confirms the print dialog; cancelling does
			// nothing.
			if (job.printDialog())
				job.print();
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(this, "Printing failed: " + e.getMessage(), "ixdaDor", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void main(String[] args)
	{
		theFrame = new ixdaDorFrame();
		theFrame.setVisible(true);
	}
}
