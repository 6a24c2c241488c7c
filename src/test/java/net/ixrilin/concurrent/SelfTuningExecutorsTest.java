/*
 * Tests a registry of self-tuning executor services through its Java API and the platform MBean
 * server. The tests cover MBean attributes and registration, the factory overloads, the bound of
 * pool size plus queue, the concurrency ceiling even after tasks throw, tuning within bounds, and
 * shutdown of one service and of the whole registry. Each test keeps its registry in the field so
 * the @After method can shut it down and free its MBean names for the next test. Latches order the
 * threads so that a task is known to hold the only slot before the next one is queued.
 */
package net.ixrilin.concurrent;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class SelfTuningExecutorsTest {

	private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	private SelfTuningExecutors executors;

	@After
	public void shutDown() {
		// Skips the shutdown for a test that never set the field.
		if (executors != null) {
			executors.shutDown();
		}
	}

	/**
	 * The name under which a registry with the given context is expected to be registered.
	 */
	private static ObjectName registryName(String context) throws Exception {
		return new ObjectName("net.ixrilin.concurrent:type=SelfTuningExecutors,context=" + context);
	}

	/**
	 * Services are expected under the registry's type, with the service's own name as context.
	 */
	private static ObjectName serviceName(SelfTuningExecutorService service) throws Exception {
		return new ObjectName("net.ixrilin.concurrent:type=SelfTuningExecutors,name=ExecutorService,context=" + service.getName());
	}

	/**
	 * A fixed result lets a test check that a submitted task really ran and its value came back.
	 */
	private static final Callable<Integer> ANSWER = new Callable<Integer>() {
		public Integer call() {
			return 42;
		}
	};

	/** A task that signals its start and waits for the release. */
	private static Runnable blocking(final CountDownLatch started, final CountDownLatch release) {
		// Counting down before waiting tells the test that this task now holds its slot. An
		// interrupt turns into a RuntimeException, so the task ends instead of waiting on.
		return new Runnable() {
			public void run() {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Test
	public void registryIsAnMBean() throws Exception {
		executors = new SelfTuningExecutors("jmx", 60);
		ObjectName name = registryName("jmx");
		// A fresh registry reports 100, and a write made over JMX must reach the Java getter.
		assertEquals(100, mbs.getAttribute(name, "DefaultQueueSize"));
		mbs.setAttribute(name, new Attribute("DefaultQueueSize", 7));
		assertEquals(7, executors.getDefaultQueueSize());
		executors.newSelfTuningExecutor("jmx-service", 1, 3, 5);
		// One service created with arguments 1, 3 and 5 is expected to give a total priority of 5
		// and a pool size of 3.
		assertEquals(5, mbs.getAttribute(name, "TotalPriority"));
		assertEquals(3, mbs.getAttribute(name, "PoolSize"));
		assertEquals(false, mbs.getAttribute(name, "Shutdown"));
		assertEquals(false, mbs.getAttribute(name, "Terminating"));
		executors.shutDown();
		assertTrue(executors.isShutdown());
		assertTrue(executors.isTerminated());
		// Because the MBean is gone, a second registry with the same context can register again
		// just below.
		assertFalse("shutDown unregisters the MBeans", mbs.isRegistered(name));
		executors = new SelfTuningExecutors("jmx", 60);
		executors.newSelfTuningExecutor("jmx-service", 1, 3, 5);
		assertEquals(5, mbs.getAttribute(name, "TotalPriority"));

		SelfTuningExecutors defaultExecutors = SelfTuningExecutors.defaultSelfTuningExecutors();
		// The default registry is a single shared instance, registered under the context
		// "default".
		assertSame(defaultExecutors, SelfTuningExecutors.defaultSelfTuningExecutors());
		assertTrue(mbs.isRegistered(registryName("default")));
		defaultExecutors.shutDown();
		// After the default registry is shut down, the accessor must hand out one that is running.
		assertFalse(SelfTuningExecutors.defaultSelfTuningExecutors().isShutdown());
		SelfTuningExecutors unnamed = new SelfTuningExecutors(60);
		// Without a context, the identity hash code is expected to serve as the context.
		assertTrue(mbs.isRegistered(registryName(String.valueOf(System.identityHashCode(unnamed)))));
		unnamed.shutDown();
	}

	@Test
	public void newSelfTuningExecutorGivesRegisteredServices() throws Exception {
		executors = new SelfTuningExecutors("services");
		// Two overloads name the service and two leave the name out; the unnamed pair must still
		// get distinct names.
		SelfTuningExecutorService[] services = {
		        executors.newSelfTuningExecutor(1, 2, 3),
		        executors.newSelfTuningExecutor("services-named", 1, 2, 4),
		        executors.newSelfTuningExecutor(1, 2, 5, 1, 10),
		        executors.newSelfTuningExecutor("services-full", 1, 2, 6, 2, 10) };
		// The expected total adds the last argument of the three-argument calls and the fourth
		// argument of the five-argument calls: 3 + 4 + 1 + 2 = 10.
		assertEquals(3 + 4 + 1 + 2, executors.getTotalPriority());
		// Four services at pool size 2 each give the expected 8.
		assertEquals(8, executors.getPoolSize());
		assertEquals("services-named", services[1].getName());
		assertFalse(services[0].getName().equals(services[2].getName()));
		for (SelfTuningExecutorService service : services) {
			assertEquals(2, mbs.getAttribute(serviceName(service), "PoolSize"));
			assertEquals(Integer.valueOf(42), service.submit(ANSWER).get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void tasksRunWithinPoolSizeAndQueue() throws Exception {
		executors = new SelfTuningExecutors("bounds");
		executors.setDefaultQueueSize(1);
		// With pool size 1 and queue size 1, one running task and one waiting task fill the
		// service, so a third task is refused.
		SelfTuningExecutorService service = executors.newSelfTuningExecutor("bounds-service", 1, 1, 1);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch queuedRan = new CountDownLatch(1);
		service.execute(blocking(started, release));
		// Waiting here ensures the next task meets a taken slot and goes to the queue.
		started.await();
		service.execute(new Runnable() {
			public void run() {
				queuedRan.countDown();
			}
		});
		try {
			service.execute(new Runnable() {
				public void run() {
				}
			});
			fail("a task beyond the full queue must be refused");
		} catch (RejectedExecutionException expected) {
		}
		// The queued task must not have run while the first task still blocks.
		assertEquals(1, queuedRan.getCount());
		release.countDown();
		assertTrue(queuedRan.await(5, TimeUnit.SECONDS));
	}

	/** Sleeps a millisecond, as if it waited for I/O, and counts how many run at once. */
	private static class CountingTask implements Runnable {
		final AtomicInteger current = new AtomicInteger();
		/**
		 * Highest holds the peak of current over the whole run.
		 */
		final AtomicInteger highest = new AtomicInteger();
		final CountDownLatch done;

		CountingTask(int count) {
			done = new CountDownLatch(count);
		}

		public void run() {
			int now = current.incrementAndGet();
			// Raises highest to now by compare-and-set. The loop retries only when another thread
			// changed highest between the read and the set, and it stops once highest is already
			// at least now.
			for (int seen; (seen = highest.get()) < now && !highest.compareAndSet(seen, now);) {
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			current.decrementAndGet();
			done.countDown();
		}
	}

	@Test
	public void neverMoreTasksAtOnceThanPoolSize() throws Exception {
		executors = new SelfTuningExecutors("concurrency");
		SelfTuningExecutorService service = executors.newSelfTuningExecutor("concurrency-service", 2, 2, 2, 2, 1000);
		// tasks that throw must not keep their slots
		Runnable failing = new Runnable() {
			public void run() {
				throw new IllegalStateException("expected by the test");
			}
		};
		// If a throwing task kept its slot, these two tasks would fill both slots and the submit
		// below would time out.
		service.execute(failing);
		service.execute(failing);
		assertEquals(Integer.valueOf(42), service.submit(ANSWER).get(5, TimeUnit.SECONDS));
		CountingTask task = new CountingTask(300);
		// invokeAll returns only after all 300 tasks have finished.
		service.invokeAll(Collections.nCopies(300, Executors.callable(task)));
		assertEquals(0, task.done.getCount());
		// Exactly 2 shows both the ceiling and that both slots were used at once.
		assertEquals(2, task.highest.get());
		assertEquals(2, service.getPoolSize());
	}

	@Test
	public void poolSizeTunesWithinBounds() throws Exception {
		executors = new SelfTuningExecutors("tuning");
		SelfTuningExecutorService service = executors.newSelfTuningExecutor("tuning-service", 2, 4, 8, 8, 3000);
		CountingTask task = new CountingTask(2000);
		for (int i = 0; i < 2000; i++) {
			service.execute(task);
		}
		// Polls every millisecond while the 2000 tasks run, checking the bounds on each pass.
		while (!task.done.await(1, TimeUnit.MILLISECONDS)) {
			int poolSize = service.getPoolSize();
			// The test expects the tuned size to stay between 2 and 8.
			assertTrue("pool size " + poolSize, poolSize >= 2 && poolSize <= 8);
			assertTrue(task.current.get() <= 8);
		}
		// the pool grew and more of the waiting tasks started
		assertTrue("highest " + task.highest, task.highest.get() > 4);
		// A positive throughput shows that the samples recorded the terminations.
		assertTrue(service.getThroughput() > 0);
	}

	@Test
	public void shutDownRefusesTasks() throws Exception {
		executors = new SelfTuningExecutors("shutdown");
		SelfTuningExecutorService service = executors.newSelfTuningExecutor("shutdown-service", 1, 1, 1);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch queuedStarted = new CountDownLatch(1);
		Runnable queued = blocking(queuedStarted, release);
		service.execute(blocking(started, release));
		started.await();
		service.execute(queued);
		// The blocking task holds the only slot, so exactly the queued task is handed back.
		assertEquals(Arrays.asList(queued), service.shutdownNow());
		assertTrue(service.isShutdown());
		// The still-blocking task keeps the service from terminating.
		assertFalse(service.awaitTermination(10, TimeUnit.MILLISECONDS));
		release.countDown();
		assertTrue(service.awaitTermination(5, TimeUnit.SECONDS));
		assertTrue(service.isTerminated());
		// The task taken out of the queue must not start after the release.
		assertEquals("a task taken by shutdownNow must not run", 1, queuedStarted.getCount());
		try {
			service.execute(queued);
			fail("a shut down service must refuse tasks");
		} catch (RejectedExecutionException expected) {
		}

		SelfTuningExecutorService other = executors.newSelfTuningExecutor("shutdown-other", 1, 1, 1);
		// Shutting down the registry must also shut down and refuse on its services.
		executors.shutDown();
		assertTrue(other.isShutdown());
		// This service never ran a task, so it should terminate quickly.
		assertTrue(other.awaitTermination(1, TimeUnit.SECONDS));
		try {
			other.execute(queued);
			fail("a service of a shut down registry must refuse tasks");
		} catch (RejectedExecutionException expected) {
		}
	}
}
