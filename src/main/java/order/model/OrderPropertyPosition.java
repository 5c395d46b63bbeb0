/*
 * Row where an order property is placed, first to third.
 */
package order.model;

public enum OrderPropertyPosition {

    FirstRow,
    SecondRow,
    ThirdRow;

}//-------------------------------------------------------------------------------------------------
