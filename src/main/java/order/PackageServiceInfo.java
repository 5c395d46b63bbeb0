/*
 * Holds a package service's type, date, nights and two ids, and sorts entries that have a package
 * service id first. Among those, it orders by type, date, nights and finally the id.
 */
package order;

import com.google.common.collect.ComparisonChain;

import common.date.OptDate;

import order.service.ServiceType;

public class PackageServiceInfo implements Comparable<PackageServiceInfo> {

  /**
   * A Flight entry with no date and all numbers 0, so it sorts after every entry that has a
   * package service id.
   */
  public static final PackageServiceInfo
    EMPTY = new PackageServiceInfo(ServiceType.Flight, OptDate.noDate(), 0, 0, 0);

  public final ServiceType type;

  public final OptDate date;

  public final int nights;

  /** 0 when absent */
  public final int packageServiceId;

  public final int costId;



  public PackageServiceInfo(ServiceType type, OptDate date, int nights, int packageServiceId, int costId) {
    this.type = type;
    this.date = date;
    this.nights = nights;
    this.packageServiceId = packageServiceId;
    this.costId = costId;
  }



  /**
   * costId is not compared, so two entries that differ only in cost id compare as equal.
   */
  @Override
  public int compareTo(PackageServiceInfo o) {
    return ComparisonChain.start()
        .compareTrueFirst(this.packageServiceId != 0, o.packageServiceId != 0)
        .compare(this.type, o.type)
        .compare(this.date, o.date)
        .compare(this.nights, o.nights)
        .compare(this.packageServiceId, o.packageServiceId)
        .result();
  }

}
