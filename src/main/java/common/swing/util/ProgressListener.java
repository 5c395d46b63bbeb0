/*
 * Receives work progress either as a percentage or as an amount done out of a maximum.
 */
package common.swing.util;

public interface ProgressListener {

	/**
	 * 
	 * @param progress
	 *            value between 0 and 100
	 */
	void updateProgress(int progress);

	default void updateProgress(long progress, long maximum) {
		updateProgress(calculateProgress(progress, maximum));
	}

	/**
	 * Truncates toward zero: 30 of 120 gives 25 and 1 of 3 gives 33; a maximum of 0 gives 50.
	 */
	static int calculateProgress(long progress, long maximum) {
		if (maximum == 0) return 50;
		
		double progressPercentage = ((double) progress) / maximum;
		return (int) (progressPercentage * 100);
	}

}
