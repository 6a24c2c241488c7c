package net.ixrilin.concurrent;

import java.util.Arrays;

/**
 * Finds a value for a parameter at which the measured throughput is maximal,
 * using a quadratic interpolation through three measuring points.
 */
public abstract class ParameterOptimizer {
	
	/**
	 * The number of measurements used for optimizing. Can not be chosen other
	 * than three, because this must be able to determine a quadratic
	 * polynomial.
	 */
	private final static int LENGTH = 3;
	
	/**
	 * The maximum ratio between a newly calculated value and the latest
	 * measuring point. This keeps two samples from wildly diverging to
	 * avoid awkward parabolas thru the 3 points. Depending on the specific
	 * situation, this may be raised or lowered.
	 */
	public static double MAX_STEP = 2D;
	
	
	/**
	 * The minimum absolute value at which the parameter may be considered for optimization.
	 */
	private int minValue;
	
	/**
	 * Highest possible value for the parameter.
	 */
	private final int maxValue;
	
	/**
	 * The priority to determine the share of the parameter to use.
	 */
	private int priority;
	
	
	/** 
	 * Initializes the ParameterOptimizer.
	 * 
	 * @param minValue the lowest possible value of the parameter. 
	 * @param maxValue the highest possible value of the parameter.
	 * @param priority the priority used to determine the share of the parameter.
	 */
	public ParameterOptimizer(int minValue, int maxValue, int priority) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.priority = priority;
	}
	
	/**
	 * Raises the configured minimum to this instance's share of the total, less one. Example:
	 * total value 20, priority 2, total priority 5 gives 20*2/5-1 = 7. getTotalPriority() must not
	 * be zero.
	 */
	public int getMinValue(){
		return Math.max(minValue, getTotalValue()*priority/getTotalPriority()-1);
	}
	
	public abstract int getTotalPriority();
	
	public abstract int getTotalValue();

	/**
	 * An internal method to determine the value, at which the throughput is maximal.
	 * Three measuring points are used to create a quadratic interpolation. If the
	 * interpolation yields no maximum, a value near the average of the measuring
	 * points is chosen instead.
	 * @param x The measuring points
	 * @param y Throughput at the measuring points
	 * @return The new value, limited to the allowed range
	 */
	protected int optimalValue(double[] x, double[] y) {
		double optimalValue = Double.NaN;
		int direction = 0;
		try {
			// Equal points would make the divided differences divide by zero, so the interpolation
			// is only tried for three distinct points; otherwise the average fallback applies.
			if (   x[0] != x[1] 
			    && x[0] != x[2] 
			    && x[1] != x[2]) {
				double[] coefficients = new double[LENGTH];
				coefficients[0] = y[0];
				// Newton divided differences: p(x) = c0 + c1(x-x0) + c2(x-x0)(x-x1), the same form
				// checkValues evaluates.
				coefficients[1] = (y[1] - coefficients[0]) / (x[1] - x[0]);
				coefficients[2] = (y[2] - coefficients[0] - coefficients[1] * (x[2] - x[0])) / ((x[2] - x[0]) * (x[2] - x[1]));
				// Setting p'(x) = 0 gives x = (c2(x0+x1) - c1) / (2 c2); only a negative c2 makes
				// that a maximum.
				if (coefficients[2] < 0D) {
					// only if the parabola allows for a maxima we handle this 
					// specially here.
					optimalValue = (coefficients[2] * (x[0] + x[1]) - coefficients[1]) / (2D * coefficients[2]);
				} else {
					// Sign of the slope between the first two points, used to pick the side of the
					// fallback nudge; a NaN slope gives 0.
					direction = (int) Math.signum(coefficients[1]);
				}
			}
		} catch (Exception e) {
			// intentionally suppressed
			// simply continue without optimalValue
		}
		// no maximum found: derive the new value from the measuring points
		if (Double.isNaN(optimalValue)) {
			int first = (int) x[0];
			int second = (int) x[1];
			int third = (int) x[2];
			// the average from the three values in hand
			int avg = (int) Math.round((x[0] + x[1] + x[2]) / 3D);
			// limit to a reasonable minimum
			if(avg < 2) {
				avg = 2;
			}
			// the average coincides with one of the measuring points
			if(avg == first || avg == second || avg == third) {
				// we hope to achieve a slight variation of the averaged 
				// value so that the interpolation gives some nifty curve
				// and not only a straight line
				if(direction == 0) {
					// Even avg gives -1, odd gives +1.
					direction = 2*(avg%2+1)-3; 
				}
				// Tries avg+d, avg-d, avg+2d, avg-2d and so on up to 4; only two other points can
				// block, so a free value is always found within 2.
				for(int i = 1; i<=4; i++) {
					avg += direction*i; 
					if(avg == first || avg == second || avg == third) {
						// we probed too far away
						avg -= direction*2*i; 
						if(avg == first || avg == second || avg == third) {
							// we even probed too far the other direction
							avg += direction*i; 
						} else {
							// success - we found a different value
							break;
						}
					} else {
						// success - we found a different value
						break;
					}
				}
			}
			optimalValue = avg;
		}

		// Limits the step from the latest point x[2]. With MAX_STEP 2 and x[2] = 10 the value
		// stays in [5, 20]. MAX_STEP is shared by all instances.
		if(optimalValue>MAX_STEP*x[2]) {
			optimalValue = MAX_STEP * x[2];
		} else if(optimalValue<x[2]/MAX_STEP) {
			optimalValue = x[2] / MAX_STEP;
		}
		// Capping the lower bound at maxValue keeps the result between that bound and maxValue
		// even when the share exceeds maxValue.
		int minValue = Math.min(getMinValue(), maxValue);
		int result;
		if(optimalValue < minValue) {
			result = minValue; 
		} else if(optimalValue > maxValue) {
			result = maxValue;
		} else {
			result = (int) Math.round(optimalValue);
		}
		
		return result;
	}
	
	/**
	 * Method to confirm, that calculations were made rightly.
	 * 
	 * @param x the measuring points
	 * @param y the values at the measuring points
	 * @param c the coefficients of the interpolation
	 */
	protected void checkValues(double[] x, double[] y, double[] c) {
		for (int i = 0; i < LENGTH; i++) {
			double result = c[0] + c[1] * (x[i] - x[0]) + c[2] * (x[i] - x[0]) * (x[i] - x[1]);
			if (Math.abs(result - y[i]) > 0.00001) {
				throw new RuntimeException("calculation error. x = " + Arrays.toString(x)
						+ ", y = " + Arrays.toString(y));
			}
		}
	}
	
}
