/*
 * Level an order property applies to: the whole order, a package, or a package service.
 */
package order.model;

public enum OrderPropertyScope {

    Order,
    Package,
    PackageService;

}//-------------------------------------------------------------------------------------------------
