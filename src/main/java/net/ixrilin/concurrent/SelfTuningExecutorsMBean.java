/*
 * Management interface listing the SelfTuningExecutors attributes and operations that JMX exposes.
 */
package net.ixrilin.concurrent;

public interface SelfTuningExecutorsMBean {

	public int getDefaultQueueSize();

	public void setDefaultQueueSize(int defaultQueueSize);

	public int getTotalPriority();

	public int getPoolSize();

	public boolean isShutdown();

	public boolean isTerminated();

	public boolean isTerminating();

}
