/*
 * Immutable set of per-user access limits: own customers only, an OrderAccess level, blocks on
 * export and reports, and a PDF-only flag. equalsTo compares the flags and the ownOrders and
 * localOrders parts of orderAccess rather than the OrderAccess object itself. limited returns one
 * shared preset.
 */
package tourism.user.model;

import common.base.EqChain;
import common.base.Equivalence;

import tourism.model.OrderAccess;

public class UserRestrictions implements Equivalence<UserRestrictions> {
   /**
    * Preset returned by limited(): own customers only, restricted order access, export and reports
    * blocked, pdfOnly off; all fields are final, so one instance can be shared.
    */
   private static final UserRestrictions LIMITED = new UserRestrictions(true,
         OrderAccess.RESTRICTED, true, true, false);
   
   public final boolean ownCustomersOnly;

   public final OrderAccess orderAccess;

   public final boolean disallowExport;

   public final boolean blockAccessToReports;

   public final boolean pdfOnly;

   public UserRestrictions(boolean ownCustomersOnly, OrderAccess orderAccess,
                           boolean disallowExport, boolean blockAccessToReports, boolean pdfOnly) {
      this.ownCustomersOnly = ownCustomersOnly;
      this.orderAccess = orderAccess;
      this.disallowExport = disallowExport;
      this.blockAccessToReports = blockAccessToReports;
      this.pdfOnly = pdfOnly;
   }

   @Override
   public boolean equalsTo(UserRestrictions o) {
      return EqChain.start()
            .eq(ownCustomersOnly, o.ownCustomersOnly)
            .eq(orderAccess.ownOrders, o.orderAccess.ownOrders)
            .eq(orderAccess.localOrders, o.orderAccess.localOrders)
            .eq(disallowExport, o.disallowExport)
            .eq(blockAccessToReports, o.blockAccessToReports)
            .eq(pdfOnly, o.pdfOnly)
            .result();
   }

   public static UserRestrictions limited() {
      return LIMITED;
   }
}
