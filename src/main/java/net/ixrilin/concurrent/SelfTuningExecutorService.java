package net.ixrilin.concurrent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.ixrilin.concurrent.SampleContainer.ExecutionState;

/**
 * An executor service that runs its tasks on the shared thread pool of a
 * {@link SelfTuningExecutors}. At most {@link #getPoolSize()} of its tasks
 * run at once, the others wait in a queue of this service. The pool size
 * tunes itself from the measured throughput after each terminated task.
 */
public class SelfTuningExecutorService extends AbstractExecutorService implements SelfTuningExecutorServiceMBean {

	private final ThreadPoolExecutor coreExecutorService;

	private final String name;

	/**
	 * execute refuses a task once this many wait; with zero, every task beyond the running ones is
	 * refused.
	 */
	private final int queueSize;

	/**
	 * The tasks waiting for a free slot. Also the lock for {@link #running}
	 * and {@link #shutdown}.
	 */
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

	/**
	 * The number of workers handed to the core executor.
	 */
	private int running = 0;

	private boolean shutdown = false;

	/**
	 * The current tuned pool size. Read without a lock.
	 */
	private volatile int poolSize;

	private final SampleContainer samples;

	private final ParameterOptimizer optimizer;

	public SelfTuningExecutorService(final SelfTuningExecutors selfTuningExecutors, ThreadPoolExecutor coreExecutorService, String name,
	        int corePoolSize, int initPoolSize, int maximumPoolSize, int priority, int queueSize) {
		this.coreExecutorService = coreExecutorService;
		this.name = name != null ? name : String.valueOf(System.identityHashCode(this));
		this.poolSize = initPoolSize;
		this.queueSize = queueSize;
		samples = new SampleContainer(initPoolSize);
		// The totals come from the shared registry, so each service tunes against the priorities
		// and pool sizes of all its services.
		optimizer = new ParameterOptimizer(corePoolSize, maximumPoolSize, priority) {
			@Override
			public int getTotalPriority() {
				return selfTuningExecutors.getTotalPriority();
			}

			@Override
			public int getTotalValue() {
				return selfTuningExecutors.getPoolSize();
			}
		};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getPoolSize() {
		return poolSize;
	}

	@Override
	public double getThroughput() {
		return samples.getThroughput();
	}

	/**
	 * Runs the task at once when fewer than {@link #getPoolSize()} tasks run,
	 * else queues it.
	 * 
	 * @throws RejectedExecutionException when the queue is full, or this
	 *             service or the core executor is shut down
	 */
	@Override
	public void execute(Runnable command) {
		if (command == null) {
			throw new NullPointerException();
		}
		synchronized (queue) {
			if (isShutdown()) {
				throw new RejectedExecutionException("executor service " + name + " is shut down");
			}
			// running can exceed poolSize after the pool shrinks; nextTask ends the surplus
			// workers.
			if (running >= poolSize) {
				if (queue.size() >= queueSize) {
					throw new RejectedExecutionException("queue of executor service " + name + " is full");
				}
				queue.add(command);
				return;
			}
			// The slot is counted under the lock, but the worker is handed over outside it.
			running++;
		}
		startWorker(command);
	}

	/**
	 * Hands a worker to the core executor; its slot is already counted in
	 * {@link #running}. Releases the slot when the core executor refuses.
	 */
	private void startWorker(Runnable firstTask) {
		try {
			coreExecutorService.execute(new Worker(firstTask));
		} catch (RejectedExecutionException e) {
			// Give the slot back before rethrowing, or a refused task would hold it for good.
			release();
			throw e;
		}
	}

	/**
	 * Gives up the slot of a worker.
	 */
	private void release() {
		synchronized (queue) {
			running--;
			// Wakes awaitTermination, which waits on the queue.
			queue.notifyAll();
		}
	}

	/**
	 * Starts workers for the waiting tasks while the pool size allows.
	 */
	private void startWorkers() {
		while (true) {
			synchronized (queue) {
				if (running >= poolSize || queue.isEmpty()) {
					return;
				}
				running++;
			}
			try {
				// A worker without a first task takes its tasks from the queue.
				startWorker(null);
			} catch (RejectedExecutionException e) {
				// the waiting tasks stay for the running workers
				return;
			}
		}
	}

	/**
	 * @return the next waiting task, or null when the worker ends, its slot
	 *         released
	 */
	private Runnable nextTask() {
		synchronized (queue) {
			// With running 4 and poolSize 3, the first worker to ask ends and leaves 3, even while
			// tasks wait.
			Runnable task = running > poolSize ? null : queue.poll();
			if (task == null) {
				release();
			}
			return task;
		}
	}

	/**
	 * Records the terminated task and takes the pool size of the current sample.
	 */
	private void terminated() {
		int oldPoolSize = poolSize;
		int newPoolSize = samples.annotationExecution(System.currentTimeMillis(), optimizer, ExecutionState.TERMINATED);
		poolSize = newPoolSize;
		// Only growth starts workers here; shrinking takes effect in nextTask.
		if (newPoolSize > oldPoolSize) {
			startWorkers();
		}
	}

	/**
	 * Runs tasks of this service on a thread of the core executor until none waits.
	 */
	private class Worker implements Runnable {

		private final Runnable firstTask;

		Worker(Runnable firstTask) {
			this.firstTask = firstTask;
		}

		public void run() {
			Runnable task = firstTask;
			try {
				while (task != null || (task = nextTask()) != null) {
					try {
						task.run();
					} finally {
						// Tasks that throw are recorded too.
						terminated();
					}
					// Cleared only after a normal return, so a task still set in the finally below
					// means it threw.
					task = null;
				}
			} finally {
				// A worker that ended through nextTask has already released its slot, so this runs
				// only for a throwing task.
				if (task != null) {
					// the task threw: hand its slot on
					release();
					startWorkers();
				}
			}
		}
	}

	@Override
	public void shutdown() {
		synchronized (queue) {
			// Running and queued tasks still run; nextTask does not check shutdown.
			shutdown = true;
			queue.notifyAll();
		}
	}

	/**
	 * Shuts down and takes the waiting tasks out of the queue.
	 * 
	 * @return the tasks that never ran
	 */
	@Override
	public List<Runnable> shutdownNow() {
		synchronized (queue) {
			shutdown();
			// Copy before clearing, so the caller gets the tasks that never ran.
			List<Runnable> result = new ArrayList<Runnable>(queue);
			queue.clear();
			return result;
		}
	}

	/**
	 * @return true when this service or the core executor is shut down
	 */
	@Override
	public boolean isShutdown() {
		synchronized (queue) {
			return shutdown || coreExecutorService.isShutdown();
		}
	}

	@Override
	public boolean isTerminated() {
		synchronized (queue) {
			return isShutdown() && running == 0 && queue.isEmpty();
		}
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		synchronized (queue) {
			while (!isTerminated()) {
				long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					return false;
				}
				// Releases the lock while waiting; the loop checks termination and the deadline
				// again after each wakeup.
				TimeUnit.NANOSECONDS.timedWait(queue, remaining);
			}
			return true;
		}
	}
}
