// Stand-in for the host platform: thread pools on real (daemon) threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
	private static final ThreadPool ONCE = new ThreadPool(Executors.newCachedThreadPool(factory("executeOnce")));

	public static ThreadPool newFixedThreadPool(String name, int size, String app) {
		ExecutorService executor = Executors.newFixedThreadPool(size, factory(name));
		return new ThreadPool(executor);
	}

	public static void executeOnce(String name, Runnable task) {
		ONCE.execute(task);
	}

	private static java.util.concurrent.ThreadFactory factory(String name) {
		AtomicInteger n = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
