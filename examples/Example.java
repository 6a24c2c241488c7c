/*
 * Runs five rounds of sleeping tasks on two executor services from one registry, then prints each
 * service's tuned pool size and throughput after every round. Each round waits on a latch that all
 * of its tasks count down, so every printout reflects a round that has fully finished. After the
 * rounds, the registry's attributes are read over JMX. The services are shut down and awaited
 * before the registry itself is shut down.
 */
import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.ixrilin.concurrent.SelfTuningExecutorService;
import net.ixrilin.concurrent.SelfTuningExecutors;

/**
 * Runs short tasks on two self-tuning executor services and prints how their
 * pool sizes tune themselves.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SelfTuningExecutors executors = new SelfTuningExecutors("example");
		SelfTuningExecutorService fast = executors.newSelfTuningExecutor("fast", 1, 2, 16, 16, 1000);
		SelfTuningExecutorService slow = executors.newSelfTuningExecutor("slow", 1, 4, 8, 4, 1000);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName registry = new ObjectName("net.ixrilin.concurrent:type=SelfTuningExecutors,context=example");

		for (int round = 1; round <= 5; round++) {
			// Each of the 500 loop passes hands one task to each service, so 1000 countdowns end
			// the round.
			final CountDownLatch done = new CountDownLatch(1000);
			for (int i = 0; i < 500; i++) {
				fast.execute(task(done, 1));
				slow.execute(task(done, 2));
			}
			done.await();
			System.out.printf("round %d: fast pool size %d (%.0f tasks/s), slow pool size %d (%.0f tasks/s)%n", round,
			        fast.getPoolSize(), fast.getThroughput(), slow.getPoolSize(), slow.getThroughput());
		}
		System.out.println("JMX PoolSize = " + mbs.getAttribute(registry, "PoolSize")
		        + ", TotalPriority = " + mbs.getAttribute(registry, "TotalPriority"));

		fast.shutdown();
		slow.shutdown();
		fast.awaitTermination(10, TimeUnit.SECONDS);
		slow.awaitTermination(10, TimeUnit.SECONDS);
		executors.shutDown();
	}

	/** A task that sleeps for some milliseconds, as if it waited for I/O. */
	private static Runnable task(final CountDownLatch done, final long millis) {
		return new Runnable() {
			public void run() {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					// Restores the interrupt flag. The countdown below still runs, so an
					// interrupted task cannot leave the round's await hanging.
					Thread.currentThread().interrupt();
				}
				done.countDown();
			}
		};
	}

}
