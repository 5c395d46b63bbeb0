/*
 * Holds one passenger line of a bus trip: the route stations with departure and arrival dates and
 * times, the operator, bus number, seat class and seat, the passenger's name and birth date, and
 * the order the passenger belongs to.
 */
package order.model;

import common.date.OptDate;
import common.date.OptTime;

import order.report.model.BusCityStation;

public class BusPassenger {

    public final int num;
    public final BusCityStation originStation;
    /**
     * Dates and times are OptDate and OptTime, so any of them may be absent.
     */
    public final OptDate departureDate;
    public final OptTime departureTime;
    public final BusCityStation destinationStation;
    public final OptDate arrivalDate;
    public final OptTime arrivalTime;
    public final order.model.BusOperator busOperator;
    public final String busNumber;
    public final String seatClass;
    public final String name;
    public final OptDate dob;
    public final String seat;
    /**
     * orderId and orderNumber identify the order the passenger was booked under.
     */
    public final int orderId;
    public final String orderNumber;

    public BusPassenger(int num, BusCityStation originStation, OptDate departureDate, OptTime departureTime, BusCityStation destinationStation, OptDate arrivalDate, OptTime arrivalTime, order.model.BusOperator busOperator, String busNumber, String seatClass, String name, OptDate dob, String seat, int orderId, String orderNumber) {
        this.num = num;
        this.originStation = originStation;
        this.departureDate = departureDate;
        this.departureTime = departureTime;
        this.destinationStation = destinationStation;
        this.arrivalDate = arrivalDate;
        this.arrivalTime = arrivalTime;
        this.busOperator = busOperator;
        this.busNumber = busNumber;
        this.seatClass = seatClass;
        this.name = name;
        this.dob = dob;
        this.seat = seat;
        this.orderId = orderId;
        this.orderNumber = orderNumber;
    }
}
