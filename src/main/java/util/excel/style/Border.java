package util.excel.style;

/**
 * Package-private border sides; ALL puts thin borders on every side.
 */
enum Border {
    ALL, LEFT, RIGHT, BOTTOM, TOP;
}
