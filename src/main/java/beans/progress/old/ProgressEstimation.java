/*
 * Estimates the percentage complete of a walk through a tree whose size is not known in advance.
 * The walker calls descend and ascend as it moves between levels, incrementTotal with the size it
 * finds at the current level, and incrementCurrent for each item processed; only levels shallower
 * than depth are counted. The estimated total extrapolates each deeper level's average reported
 * size over the parent items not yet reported. getEstimate caps the result at 100 and never lets
 * it go down.
 */
package beans.progress.old;

import com.google.common.collect.Maps;

import java.util.Map;

public class ProgressEstimation {
	private int level = 1;
	private int depth;
	private int current;
	private Map<Integer, Integer> levelSizes = Maps.newHashMap();
	private Map<Integer, Integer> levelCounts = Maps.newHashMap();
	private int lastResult;

	public ProgressEstimation(int depth) {
		this.depth = depth;
	}

	public void descend() {
		level++;
	}

	public void ascend() {
		level--;
	}

	public void incrementCurrent() {
		if (level < depth) current++;
		
	}

	public void incrementTotal(int hierarchySize) {
		if (level >= depth) return;
		int total = hierarchySize;
		if (levelSizes.containsKey(level)) {
			total += levelSizes.get(level);
		}
		levelSizes.put(level, total);
		if (levelCounts.containsKey(level)) {
			levelCounts.put(level, levelCounts.get(level) + 1);
		} else {
			levelCounts.put(level, 1);
		}
	}

	public boolean isAvailable() {
		return level <= depth;
	}

	public int getEstimateTotal() {
		int total = getLevelSize(1);
		for (int i = 2; i < depth; i++) {
			int parentTotal = getLevelSize(i - 1);
			int count = getLevelCount(i);
			int levelSize = getLevelSize(i);
			if ((count > 0) && (parentTotal > count)) {
				// Example: level 1 size 4, and level 2 with two reports totalling 6 gives 4 + 6 +
				// (6 / 2) * (4 - 2) = 16. The += truncates the fractional part.
				total += levelSize + ((double) levelSize / count) * (parentTotal - count);
			}
		}
		// Never returns 0, so getEstimate cannot divide by zero.
		return total != 0 ? total : 1;
	}

	private Integer getLevelSize(int lvl) {
		return levelSizes.containsKey(lvl) ? levelSizes.get(lvl) : 0;
	}

	private int getLevelCount(int lvl) {
		return levelCounts.containsKey(lvl) ? levelCounts.get(lvl) : 0;
	}

	public int getEstimate() {
		// Example: 5 items done out of an estimated 16 gives 500 / 16 = 31.
		int result = (current * 100) / getEstimateTotal();
		if (result > 100) result = 100;
		// The estimated total can grow as more levels are reported, so a lower result is replaced
		// by the last one.
		if (result < lastResult) result = lastResult;
		lastResult = result;
		return result;
	}

}
