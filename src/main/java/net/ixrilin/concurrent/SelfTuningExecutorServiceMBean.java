/*
 * Attributes an executor service exposes over JMX: name, pool size, throughput.
 */
package net.ixrilin.concurrent;

public interface SelfTuningExecutorServiceMBean {

	public String getName();

	public int getPoolSize();

	public double getThroughput();

}
