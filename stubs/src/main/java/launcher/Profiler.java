/*
 * Stand-in for the profiling agent inside the profiled JVM (see Launcher). Usage:
 * Profiler <class path> <main class> <args>. It loads the program through a loader that records
 * which of the program's own classes are loaded and when, runs its main, samples every thread's
 * stack every few milliseconds and listens for garbage collections. When the JVM ends it writes
 * the profile XML (-Dixdador.output plus ".xml", default "profile.xml").
 * Measured: threads (first and last seen, waits, samples with a stack as calls), collections
 * (times, heap used and committed after each), the program's classes (load time, last sampled
 * use, source file as seen in a stack, interface, method and field counts, members), methods
 * seen by sampling (samples on top as count, self and total share, CPU and elapsed time).
 * Not measured, so left out: live object counts, allocation sites and call traces, and the
 * monitor waits of each thread one by one.
 */
package launcher;

import java.io.File;
import java.io.PrintWriter;
import java.lang.invoke.MethodType;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;
import com.sun.management.GarbageCollectionNotificationInfo;

public class Profiler extends URLClassLoader
{
    static final long INTERVAL = 5;
    static final long start = System.currentTimeMillis();
    static final Map<String, long[]> loaded = new TreeMap<String, long[]>();         // by name: load time, last use
    static final Map<String, String> sources = new HashMap<String, String>();
    static final Map<Long, Object[]> threads = new LinkedHashMap<Long, Object[]>();  // Thread, first, last, samples, group, parent group
    static final Map<String, long[]> methods = new HashMap<String, long[]>();        // count, total, cpu ns, elapsed ms
    static final Map<String, Map<String, long[]>> invokers = new HashMap<String, Map<String, long[]>>();
    static final List<long[]> gcs = new ArrayList<long[]>();                         // start, end, used, size
    static final Map<Long, Long> lastCpu = new HashMap<Long, Long>();
    static long samples;

    Profiler(URL[] urls) { super(urls, ClassLoader.getPlatformClassLoader()); }

    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
	Class<?> c = super.findClass(name);
	long now = System.currentTimeMillis();
	synchronized (loaded) { loaded.put(name, new long[] { now, now }); }
	return c;
    }

    public static void main(String[] args) throws Throwable
    {
	String[] parts = args[0].split(File.pathSeparator);
	URL[] urls = new URL[parts.length];
	for (int i = 0; i < parts.length; i++) urls[i] = new File(parts[i]).toURI().toURL();
	final Profiler loader = new Profiler(urls);
	listenForGc();
	Thread sampler = new Thread("ixdaDor sampler") {
	    public void run() {
		while (true) {
		    sample(this);
		    try { Thread.sleep(INTERVAL); } catch (InterruptedException e) { return; } } } };
	sampler.setDaemon(true);
	sampler.start();
	Runtime.getRuntime().addShutdownHook(new Thread() {
	    public void run() { write(loader); } });
	Thread.currentThread().setContextClassLoader(loader);
	Method m = loader.loadClass(args[1]).getMethod("main", String[].class);
	String[] rest = new String[args.length - 2];
	System.arraycopy(args, 2, rest, 0, rest.length);
	try {
	    m.invoke(null, (Object)rest);
	} catch (java.lang.reflect.InvocationTargetException e) {
	    throw e.getCause(); }
    }

    static void listenForGc()
    {
	final long vmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
	for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
	    ((NotificationEmitter)gc).addNotificationListener((n, hb) -> {
		if (!n.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) return;
		com.sun.management.GcInfo info = GarbageCollectionNotificationInfo.from((CompositeData)n.getUserData()).getGcInfo();
		long used = 0, size = 0;
		for (MemoryUsage u : info.getMemoryUsageAfterGc().values()) { used += u.getUsed(); size += u.getCommitted(); }
		synchronized (gcs) { gcs.add(new long[] { vmStart + info.getStartTime(), vmStart + info.getEndTime(), used, size }); }
	    }, null, null);
    }

    static synchronized void sample(Thread self)
    {
	long now = System.currentTimeMillis();
	ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	samples++;
	for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
	    Thread t = e.getKey();
	    if (t == self) continue;
	    StackTraceElement[] st = e.getValue();
	    Object[] rec = threads.get(t.getId());
	    ThreadGroup g = t.getThreadGroup();
	    if (rec == null && g != null)
		threads.put(t.getId(), rec = new Object[] { t, now, now, 0L, g.getName(), g.getParent() == null ? "none" : g.getParent().getName() });
	    if (rec == null) continue;
	    rec[2] = now;
	    if (st.length == 0) continue;
	    rec[3] = (Long)rec[3] + 1;
	    long cpu = tmx.getThreadCpuTime(t.getId());
	    Long before = lastCpu.put(t.getId(), cpu);
	    String top = name(st[0]);
	    long[] m = method(top);
	    m[0]++;
	    m[2] += before == null || cpu < 0 ? 0 : cpu - before;
	    java.util.Set<String> seen = new java.util.HashSet<String>();
	    for (StackTraceElement f : st) {
		String n = name(f);
		if (seen.add(n)) { method(n)[1]++; method(n)[3] += INTERVAL; }
		synchronized (loaded) {
		    long[] c = loaded.get(f.getClassName());
		    if (c != null) { c[1] = now; if (f.getFileName() != null) sources.put(f.getClassName(), f.getFileName()); } } }
	    if (st.length > 1) {
		Map<String, long[]> inv = invokers.computeIfAbsent(top, k -> new HashMap<String, long[]>());
		inv.computeIfAbsent(name(st[1]), k -> new long[1])[0]++; }
	}
    }

    static long[] method(String n) { return methods.computeIfAbsent(n, k -> new long[4]); }

    static String name(StackTraceElement f) { return f.getClassName() + "." + f.getMethodName(); }

    static String q(Object s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static synchronized void write(Profiler loader)
    {
	long end = System.currentTimeMillis();
	ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	try (PrintWriter w = new PrintWriter(System.getProperty("ixdador.output", "profile") + ".xml", "UTF-8")) {
	    w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    w.println("<profile>");
	    w.println("<header start=\"" + start + "\" agentVersion=\"stand-in " + System.getProperty("java.version") + "\"/>");
	    for (Object[] r : threads.values()) {
		Thread t = (Thread)r[0];
		ThreadInfo ti = tmx.getThreadInfo(t.getId());
		w.println("<thread thread_name=\"" + q(t.getName()) + "\" group_name=\"" + q(r[4]) + "\" parent_name=\"" + q(r[5])
			  + "\" created=\"" + r[1] + "\" ended=\"" + r[2] + "\" monitor_wait_count=\""
			  + (ti == null ? 0 : ti.getWaitedCount() + ti.getBlockedCount()) + "\" method_call_count=\"" + r[3] + "\"/>"); }
	    synchronized (gcs) {
		for (long[] g : gcs)
		    w.println("<gc created=\"" + g[0] + "\" ended=\"" + g[1] + "\" used_object_space=\"" + g[2] + "\" total_object_space=\"" + g[3] + "\"/>"); }
	    synchronized (loaded) {
		for (Map.Entry<String, long[]> e : loaded.entrySet()) {
		    Class<?> c;
		    try { c = Class.forName(e.getKey(), false, loader); } catch (Throwable x) { continue; }
		    int sf = 0, inf = 0;
		    StringBuilder members = new StringBuilder();
		    for (Method m : c.getDeclaredMethods())
			members.append("<method name=\"" + q(m.getName()) + "\" signature=\""
				       + q(MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString()) + "\"/>\n");
		    for (Field f : c.getDeclaredFields()) {
			boolean st = Modifier.isStatic(f.getModifiers());
			if (st) sf++; else inf++;
			members.append("<" + (st ? "static_field" : "instance_field") + " name=\"" + q(f.getName())
				       + "\" signature=\"" + q(f.getType().descriptorString()) + "\"/>\n"); }
		    String src = sources.get(e.getKey());
		    w.println("<class name=\"" + q(e.getKey().replace('.', '/')) + "\"" + (src == null ? "" : " source_name=\"" + q(src) + "\"")
			      + " created=\"" + e.getValue()[0] + "\" ended=\"" + e.getValue()[1] + "\" interface_count=\"" + c.getInterfaces().length
			      + "\" method_count=\"" + c.getDeclaredMethods().length + "\" static_field_count=\"" + sf
			      + "\" instance_field_count=\"" + inf + "\">");
		    w.print(members);
		    w.println("</class>"); } }
	    w.println("<method_use>");
	    List<Map.Entry<String, long[]>> ms = new ArrayList<Map.Entry<String, long[]>>(methods.entrySet());
	    ms.removeIf(e -> e.getValue()[0] == 0);
	    ms.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
	    long onTop = 0;
	    for (Map.Entry<String, long[]> e : ms) onTop += e.getValue()[0];
	    int rank = 1;
	    for (Map.Entry<String, long[]> e : ms) {
		long[] v = e.getValue();
		w.println("<method_call rank=\"" + rank++ + "\" self=\"" + pct(v[0], onTop) + "\" total=\"" + pct(v[1], onTop)
			  + "\" count=\"" + v[0] + "\" CPUTime=\"" + v[2] / 1000000 + "\" ElapsedTime=\"" + v[3] + "\" name=\"" + q(e.getKey()) + "\">");
		Map<String, long[]> inv = invokers.get(e.getKey());
		if (inv != null)
		    for (Map.Entry<String, long[]> i : inv.entrySet())
			w.println("<method_invoker name=\"" + q(i.getKey()) + "\" count=\"" + i.getValue()[0] + "\"/>");
		w.println("</method_call>"); }
	    w.println("</method_use>");
	    w.println("<trailer end=\"" + end + "\"/>");
	    w.println("</profile>");
	} catch (java.io.IOException e) {
	    System.err.println("launcher: cannot write profile: " + e);
	}
    }

    static String pct(long n, long of) { return of == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.2f", 100.0 * n / of); }
}
