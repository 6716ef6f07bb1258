// Stand-in for the host platform: a pool of real threads; the runner waits for its work.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.standin.Host;

public class ThreadPool {
	private final ExecutorService executor;

	ThreadPool(ExecutorService executor) {
		this.executor = executor;
	}

	public void execute(Runnable task) {
		executor.execute(Host.track(task));
	}
}
