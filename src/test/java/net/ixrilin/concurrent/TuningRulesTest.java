package net.ixrilin.concurrent;

import static org.junit.Assert.*;

import net.ixrilin.concurrent.SampleContainer.ExecutionState;

import org.junit.Test;

public class TuningRulesTest {

	/**
	 * Fixes the registry totals, so a rule can be tested without a registry.
	 */
	private static ParameterOptimizer optimizer(int minValue, int maxValue, int priority, final int totalPriority, final int totalValue) {
		return new ParameterOptimizer(minValue, maxValue, priority) {
			@Override
			public int getTotalPriority() {
				return totalPriority;
			}

			@Override
			public int getTotalValue() {
				return totalValue;
			}
		};
	}

	/** An optimizer whose priority share never raises the minimum. */
	private static ParameterOptimizer optimizer(int minValue, int maxValue) {
		return optimizer(minValue, maxValue, 1, 1, 0);
	}

	private static double[] points(double... values) {
		return values;
	}

	@Test
	public void optimalValueFollowsTheParabola() {
		ParameterOptimizer optimizer = optimizer(1, 100);
		// y = 10 - (x - 5)^2 has its maximum at 5
		assertEquals(5, optimizer.optimalValue(points(2, 4, 6), points(1, 9, 9)));
		// falling straight line: no maximum, a step from the average against the slope
		assertEquals(3, optimizer.optimalValue(points(2, 4, 6), points(3, 2, 1)));
		// equal points: a step away from the even average
		assertEquals(3, optimizer.optimalValue(points(4, 4, 4), points(1, 1, 1)));
		// y = 400 - (x - 20)^2: the maximum at 20 is limited to MAX_STEP times the latest point
		assertEquals(8, optimizer.optimalValue(points(2, 3, 4), points(76, 111, 144)));
		// The maximum 6 caps the step up to 8.
		assertEquals(6, optimizer(1, 6).optimalValue(points(2, 3, 4), points(76, 111, 144)));
		// The minimum 5 lifts the step down to 3.
		assertEquals(5, optimizer(5, 100).optimalValue(points(4, 4, 4), points(1, 1, 1)));
	}

	@Test
	public void priorityShareRaisesTheMinimumButNotPastTheMaximum() {
		ParameterOptimizer optimizer = optimizer(1, 6, 3, 4, 20);
		assertEquals(14, optimizer.getMinValue());
		// The raised minimum 14 lies above the maximum 6, and the maximum wins.
		assertEquals(6, optimizer.optimalValue(points(4, 4, 4), points(1, 1, 1)));
	}

	@Test
	public void sampleEndsAfterEnoughTerminations() {
		// The first sample starts at pool size 2.
		SampleContainer samples = new SampleContainer(2);
		ParameterOptimizer optimizer = optimizer(1, 10);
		long timestamp = 1000;
		// poolSize * MIN_SLOT_EXECUTIONS + 1 terminations keep the pool size
		for (int i = 0; i <= 2 * SampleContainer.MIN_SLOT_EXECUTIONS; i++) {
			assertEquals(2, samples.annotationExecution(timestamp += 1000, optimizer, ExecutionState.TERMINATED));
		}
		// No throughput exists until the first sample ends.
		assertEquals(0, samples.getThroughput(), 0);
		// the next one starts a new sample with a new pool size
		assertEquals(1, samples.annotationExecution(timestamp += 1000, optimizer, ExecutionState.TERMINATED));
		// 21 terminations in 21 seconds
		assertEquals(1, samples.getThroughput(), 1e-9);
	}
}
