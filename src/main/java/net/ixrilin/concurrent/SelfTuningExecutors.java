/*
 * Owns one shared ThreadPoolExecutor that is passed to every SelfTuningExecutorService created
 * here, and exposes the group through the platform MBean server. Each constructor builds that
 * executor with no core threads, an unbounded thread count and a SynchronousQueue, so a submission
 * goes straight to an idle or new thread instead of waiting in a queue, then registers this
 * instance as an MBean. The factory methods add each service's priority to a running total, keep
 * the service in a list that is summed for the pool size, and register it as an MBean. shutDown
 * stops the shared executor and unregisters every name recorded during registration.
 */
package net.ixrilin.concurrent;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class SelfTuningExecutors implements SelfTuningExecutorsMBean {

	public static final String MBEAN_DOMAIN = "net.ixrilin.concurrent";

	/**
	 * Default keep-alive time in seconds for idle threads of the core executor.
	 */
	public static final long DEFAULT_KEEP_ALIVE_SECONDS = 86400L;

	/**
	 * Volatile so that the double-checked locking below publishes a fully built instance to
	 * threads that read it without taking the lock.
	 */
	private static volatile SelfTuningExecutors defaultSelfTuningExecutors = null;

	/**
	 * Lazily creates the instance named "default". The second null check inside the lock stops two
	 * racing callers from both constructing one, which would also fail when the same MBean name is
	 * registered twice.
	 */
	public static SelfTuningExecutors defaultSelfTuningExecutors() {
		if (defaultSelfTuningExecutors == null) {
			synchronized (SelfTuningExecutors.class) {
				if (defaultSelfTuningExecutors == null) {
					defaultSelfTuningExecutors = new SelfTuningExecutors("default", DEFAULT_KEEP_ALIVE_SECONDS);
				}
			}
		}
		return defaultSelfTuningExecutors;
	}

	private ThreadPoolExecutor coreExecutorService;
	/**
	 * Queue size given to services by the overloads that take no queueSize; a change affects only
	 * services created afterwards.
	 */
	private int defaultQueueSize = 100;
	private AtomicInteger totalPriority = new AtomicInteger(0);

	/**
	 * Copy-on-write so that getPoolSize can iterate while services are being added from other
	 * threads.
	 */
	private CopyOnWriteArrayList<SelfTuningExecutorService> executorServices = new CopyOnWriteArrayList<SelfTuningExecutorService>();

	private final MBeanServer mbs;

	/**
	 * The names of the MBeans registered by this instance, unregistered on {@link #shutDown()}.
	 */
	private final CopyOnWriteArrayList<ObjectName> mbeanNames = new CopyOnWriteArrayList<ObjectName>();

	public SelfTuningExecutors() {
		this(DEFAULT_KEEP_ALIVE_SECONDS);
	}

	public SelfTuningExecutors(String name, long keepAliveSeconds) {
		coreExecutorService = new ThreadPoolExecutor(0, // corePoolSize (minimal pool size)
		        Integer.MAX_VALUE, // maximumPoolSize
		        keepAliveSeconds, // keepAliveTime
		        TimeUnit.SECONDS, // timeout unit
		        new SynchronousQueue<Runnable>()); // workQueue - we only transfer to callees
		mbs = ManagementFactory.getPlatformMBeanServer();
		registerMBean(MBEAN_DOMAIN, "SelfTuningExecutors", null, name, this);
	}

	public SelfTuningExecutors(long keepAliveSeconds) {
		coreExecutorService = new ThreadPoolExecutor(0, // corePoolSize (minimal pool size)
		        Integer.MAX_VALUE, // maximumPoolSize
		        keepAliveSeconds, // keepAliveTime
		        TimeUnit.SECONDS, // timeout unit
		        new SynchronousQueue<Runnable>()); // workQueue - we only transfer to callees
		mbs = ManagementFactory.getPlatformMBeanServer();
		// Without a name, the identity hash code becomes the context key, so separate unnamed
		// instances normally get distinct ObjectNames.
		registerMBean(MBEAN_DOMAIN, "SelfTuningExecutors", null, String.valueOf(System.identityHashCode(this)), this);
	}

	public SelfTuningExecutors(String name) {
		coreExecutorService = new ThreadPoolExecutor(0, // corePoolSize (minimal pool size)
		        Integer.MAX_VALUE, // maximumPoolSize
		        DEFAULT_KEEP_ALIVE_SECONDS, // keepAliveTime
		        TimeUnit.SECONDS, // timeout unit
		        new SynchronousQueue<Runnable>()); // workQueue - we only transfer to callees
		mbs = ManagementFactory.getPlatformMBeanServer();
		registerMBean(MBEAN_DOMAIN, "SelfTuningExecutors", null, name, this);
	}

	/**
	 * Builds an ObjectName from only the non-empty parts, under the keys context, type and name,
	 * and records the name actually registered so that shutDown can remove it. Every registration
	 * failure is rethrown unchecked, so a duplicate name makes the calling constructor or factory
	 * method fail.
	 */
	private void registerMBean(String domain, String component, String name, String context, final Object mbean) {
		try {
			Hashtable<String, String> properties = new Hashtable<String, String>();
			if (context != null && !context.isEmpty()) {
				properties.put("context", context);
			}
			if (component != null && !component.isEmpty()) {
				properties.put("type", component);
			}
			if (name != null && !name.isEmpty()) {
				properties.put("name", name);
			}
			mbeanNames.add(mbs.registerMBean(mbean, new ObjectName(domain, properties)).getObjectName());
		} catch (InstanceAlreadyExistsException e) {
			throw new RuntimeException(e);
		} catch (MBeanRegistrationException e) {
			throw new RuntimeException(e);
		} catch (NotCompliantMBeanException e) {
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		} catch (NullPointerException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getDefaultQueueSize() {
		return defaultQueueSize;
	}

	@Override
	public void setDefaultQueueSize(int defaultQueueSize) {
		this.defaultQueueSize = defaultQueueSize;
	}

	@Override
	public int getTotalPriority() {
		return totalPriority.get();
	}

	@Override
	public int getPoolSize() {
		// Adds up the current pool sizes of all services created by this instance.
		int result = 0;
		for (SelfTuningExecutorService service : executorServices) {
			result += service.getPoolSize();
		}
		return result;
	}

	public SelfTuningExecutorService newSelfTuningExecutor(int corePoolSize, int initPoolSize, int maximumPoolSize) {
		// Priority defaults to maximumPoolSize, so a service's share grows with its maximum;
		// maxima 10 and 30 give a total priority of 40.
		return newSelfTuningExecutor(corePoolSize, initPoolSize, maximumPoolSize, maximumPoolSize, defaultQueueSize);
	}

	public SelfTuningExecutorService newSelfTuningExecutor(String name, int corePoolSize, int initPoolSize, int maximumPoolSize) {
		return newSelfTuningExecutor(name, corePoolSize, initPoolSize, maximumPoolSize, maximumPoolSize, defaultQueueSize);
	}

	public SelfTuningExecutorService newSelfTuningExecutor(int corePoolSize, int initPoolSize, int maximumPoolSize, int priority, int queueSize) {
		// Each service's priority joins the total that getTotalPriority reports.
		totalPriority.addAndGet(priority);
		SelfTuningExecutorService executorService;
		executorServices.add(executorService = new SelfTuningExecutorService(this, coreExecutorService, null, corePoolSize, initPoolSize, maximumPoolSize, priority, queueSize));
		// These arguments map to type=SelfTuningExecutors, name=ExecutorService and context set to
		// the service name, so only the service name tells this ObjectName apart from those of
		// other services.
		registerMBean(MBEAN_DOMAIN, "SelfTuningExecutors", "ExecutorService", executorService.getName(), executorService);
		return executorService;
	}

	public SelfTuningExecutorService newSelfTuningExecutor(String name, int corePoolSize, int initPoolSize, int maximumPoolSize, int priority, int queueSize) {
		totalPriority.addAndGet(priority);
		SelfTuningExecutorService executorService;
		executorServices.add(executorService = new SelfTuningExecutorService(this, coreExecutorService, name, corePoolSize, initPoolSize, maximumPoolSize, priority, queueSize));
		// A null or empty name leaves the context key out of the ObjectName.
		registerMBean(MBEAN_DOMAIN, "SelfTuningExecutors", "ExecutorService", name, executorService);
		return executorService;
	}

	@Override
	public boolean isShutdown() {
		return coreExecutorService.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return coreExecutorService.isTerminated();
	}

	@Override
	public boolean isTerminating() {
		return coreExecutorService.isTerminating();
	}

	/**
	 * Shuts down the core executor and unregisters the MBeans of this instance
	 * and its executor services. A shut down default instance is replaced on the
	 * next call of {@link #defaultSelfTuningExecutors()}.
	 */
	public void shutDown() {
		// Running tasks may finish, but new submissions are rejected.
		coreExecutorService.shutdown();
		// Clearing the static reference lets defaultSelfTuningExecutors build a fresh instance;
		// its "default" name becomes free once the loop below unregisters it.
		if (defaultSelfTuningExecutors == this) {
			defaultSelfTuningExecutors = null;
		}
		for (ObjectName mbeanName : mbeanNames) {
			try {
				// Only one caller gets true from remove, so concurrent shutDown calls do not
				// unregister the same name twice; removing while iterating works because the
				// copy-on-write iterator walks a snapshot.
				if (mbeanNames.remove(mbeanName)) {
					mbs.unregisterMBean(mbeanName);
				}
			} catch (InstanceNotFoundException e) {
				throw new RuntimeException(e);
			} catch (MBeanRegistrationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
