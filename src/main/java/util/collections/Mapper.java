package util.collections;

/**
 * Two-way translation between key names and positions, where MapVector treats a negative index as
 * absent.
 */
public interface Mapper {

    int map(String key);

    String map(int index);
}
