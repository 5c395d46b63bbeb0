/*
 * Optional product features a license can enable; stream() yields all constants in declaration
 * order.
 */
package core.model;

import java.util.stream.Stream;

public enum TourfxFeature {
    CorporateCustomers, Invoice, Sms, Camp, LanbevioRates, Files, CRM, CrmAdvanced, MailingLists,
    LocalMultiUser, ExportToPdf, NewOrderCatalog, UseOnMac;


    public static Stream<TourfxFeature> stream(){
        return Stream.of(TourfxFeature.values());
    }



}
