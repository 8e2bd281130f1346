/*
 * Stand-in for the profiler's `launcher` program and the profiling agent it puts into the JVM
 * (a host program this machine lacks). Usage: launcher <workDir> java <command line>.
 * It runs the Java command line in workDir in a child JVM, passing the program's output through,
 * and prints the terminating line last. The child JVM runs Profiler, which measures that run
 * and writes the profile XML at the path given by -Dixdador.output (plus ".xml").
 */
package launcher;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Launcher
{
    public static void main(String[] args) throws Exception
    {
	if (args.length < 3) {
	    System.err.println("Usage: launcher <workDir> java <command line>");
	    System.exit(1); }
	StringBuilder line = new StringBuilder();
	for (int i = 2; i < args.length; i++) line.append(args[i]).append(' ');
	List<String> cmd = new ArrayList<String>();
	cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
	String cp = ".";
	StringTokenizer st = new StringTokenizer(line.toString().trim());
	boolean mainSeen = false;
	while (st.hasMoreTokens()) {
	    String t = st.nextToken();
	    if (mainSeen) cmd.add(t);
	    else if (t.equals("-cp") || t.equals("-classpath") || t.equals("--class-path")) cp = st.nextToken();
	    else if (t.startsWith("-")) cmd.add(t);
	    else {
		// The program's classes are loaded by Profiler's recording loader, not the JVM's.
		String self = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		cmd.add("-cp");
		cmd.add(self);
		cmd.add("launcher.Profiler");
		cmd.add(cp);
		cmd.add(t);
		mainSeen = true; }
	}
	if (!mainSeen) {
	    System.out.println("launcher: no main class in: " + line);
	    System.exit(1); }
	final Process p = new ProcessBuilder(cmd).directory(new File(args[0])).redirectErrorStream(true).start();
	// An aborted run kills this JVM; the program's JVM goes with it.
	Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { p.destroy(); } });
	InputStream in = p.getInputStream();
	byte[] buf = new byte[4096];
	int last = '\n';
	for (int n; (n = in.read(buf)) > 0; last = buf[n - 1]) {
	    System.out.write(buf, 0, n);
	    System.out.flush(); }
	int rc = p.waitFor();
	// The terminating line stands on a line of its own.
	if (last != '\n') System.out.println();
	System.out.println("JVM under ixdaDor control is terminating (exit code " + rc + ")");
	System.out.flush();
    }
}
