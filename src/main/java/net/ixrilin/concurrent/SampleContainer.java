package net.ixrilin.concurrent;

import java.util.Arrays;

/**
 * 
 * The execution of the threads is stored in a cyclic buffer. Only three
 * samples are used at the same time for calculating a new pool size.
 */
public class SampleContainer {
	
	/**
	 * The length of the buffer in which the samples are stored. It is the
	 * same as the number of measuring points used by the {@link ParameterOptimizer}.
	 */
	private static final int LENGTH = 3;
	
	/**
	 * The factor rate for the time used by sampling vs. the rest of the execution
	 * time. A new optimization only happens when more than OVERHEAD_RELATION
	 * times the last optimization overhead has passed.
	 */
	public static final long OVERHEAD_RELATION = 100;

	/**
	 * The minimum number of terminated executions per pool thread before a
	 * sample is considered complete.
	 */
	public static final int MIN_SLOT_EXECUTIONS = 10;
	
	
	/**
	 * An array of samples for different throughput. This throughput is mostly
	 * related to the pool size and therefore is used to calculate a new value
	 * for the pool size. The array has enough space to hold three samples for
	 * calculation.
	 */
	private final Sample[] samples;
	
	/**
	 * Stores some private information out of one specific sample.
	 */
	public static class Sample {
		/**
		 * The pool size at which the sample was taken.
		 */
		private int poolSize;
		
		/**
		 * The number of started executions.
		 */
		private int executions;
		
		/**
		 * The number of task terminating during this sample
		 */
		private int terminatedExecutions;
		
		/**
		 * The time interval this sample was taken for. Initially 0.
		 */
		private long interval;
		
		/**
		 * The timestamp for this sample, initiated when executions occur. 
		 * Initially 0, used for calculating {@link #interval} 
		 */
		private long timestamp = 0;
	
		public Sample(int initValue) {
			this.poolSize = initValue;
			this.executions = 0;
			this.interval = 0;
		}
		
		public String toString() {
			StringBuilder result = new StringBuilder("[");
			result.append("timestamp = ").append(timestamp).append(", poolSize = ").append(poolSize)
				  .append(", startedExecutions = ").append(executions)
				  .append(", terminatedExecutions = ").append(terminatedExecutions)
				  .append(", interval = ").append(interval).append("]");
			return result.toString();
		}
		
	}

	/**
	 * Enumeration over two states of execution, used to trace times.
	 */
	public static enum ExecutionState { STARTED, TERMINATED }
	
	/**
	 * The index in {@link #samples} of the next sample to be replaced. Starting on 0.
	 */
	private int last = 0;
	
	/**
	 * Used to trace the overhead created thru optimization. A new optimization
	 * happens earliest after {@link #OVERHEAD_RELATION} times this overhead.
	 */
	private long lastOverhead = 0L;

	/**
	 * Creates the container with all samples set to the given pool size.
	 */
	public SampleContainer(int initValue) {
		// All three samples start with the same pool size, so the first optimization sees equal
		// points and takes the nudged-average fallback to spread them.
		samples = new Sample[LENGTH];
		samples[0] = new Sample(initValue);
		samples[1] = new Sample(initValue);
		samples[2] = new Sample(initValue);		
	}

	/**
	 * Method to estimate the throughput of the last completed sample.
	 * 
	 * @return the terminated executions per 1000 time units of the sample interval
	 */
	public double getThroughput() {
		
		double result;
		synchronized (samples) {
			// The current sample sits at last-1; last-2 is the one completed most recently, so
			// this reports a finished interval.
			Sample sample = samples[(last + LENGTH - 2) % LENGTH];
			if(sample.interval!=0) {
				result = sample.terminatedExecutions*1000.D / sample.interval;
			} else {
				result = 0;
			}
		}
		return result;
	}
	
	/**
	 * Records an execution. When the current sample has more than
	 * {@link #MIN_SLOT_EXECUTIONS} terminated executions per pool thread and
	 * more than {@link #OVERHEAD_RELATION} times the last optimization overhead
	 * has passed, a new pool size is calculated via
	 * {@link ParameterOptimizer#optimalValue(double[], double[])} and a new
	 * sample is started. Otherwise the current sample continues.
	 * 
	 * @param timestamp the time of the execution
	 * @param poolSizeCalculator the optimizer for the pool size
	 * @param state the state of the execution
	 * @return the pool size of the current sample
	 */
	public int annotationExecution(long timestamp, ParameterOptimizer poolSizeCalculator, ExecutionState state) {
		synchronized (samples) {
			Sample sample = samples[(last + LENGTH - 1) % LENGTH];
			long tsdiff = timestamp-sample.timestamp;
			// A sample completes only after more than poolSize*MIN_SLOT_EXECUTIONS terminations,
			// e.g. 41 at pool size 4, and after OVERHEAD_RELATION times the last optimization
			// time.
			if(   sample.terminatedExecutions > sample.poolSize*MIN_SLOT_EXECUTIONS 
				 && tsdiff > OVERHEAD_RELATION*lastOverhead) {
				// new measurement
					
				long startTs = System.currentTimeMillis();
				// set time obtained for last sample
				sample.interval = (sample.timestamp!=0) ? tsdiff : 0;
				
				// insert to samples x and y 
				double[] x = new double[LENGTH];
				double[] y = new double[LENGTH];
				// Oldest first: index 0 is samples[last], index 2 the sample just completed, which
				// optimalValue treats as the latest point.
				for (int index = 0; index < LENGTH; index++) {
					int pos = (index + last) % LENGTH;
					sample = samples[pos];
					x[index] = sample.poolSize;
					// Throughput per time unit; the scale differs from getThroughput but does not
					// move the maximum.
					y[index] = sample.interval!=0 ? (double) sample.terminatedExecutions/ sample.interval : 0;
				}
				int poolSize = poolSizeCalculator.optimalValue(x, y);
				
				// inserted calculated new value for the next sample
				sample = samples[last];
				sample.timestamp = timestamp;
				sample.poolSize = poolSize;
				// Counts the execution that triggered the rotation.
				sample.terminatedExecutions = 1;
				sample.interval = 0;
				last = (last + 1) % LENGTH;
				// Measured in milliseconds; the check above compares it with timestamp
				// differences, so timestamps are taken to be milliseconds too.
				lastOverhead = System.currentTimeMillis()-startTs;
			} else {
				// the current sample continues
				if(sample.timestamp == 0) {
					sample.timestamp = timestamp;
				}
				sample.terminatedExecutions++;
			}
			// After a rotation this is the newly calculated pool size.
			return sample.poolSize;
		}
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		result.append("last: ").append(last).append(", samples: ").append(Arrays.toString(samples)).append("]");
		return result.toString();
	}
}
