/*
 * Immutable pairing of gateway parameters with a money balance for them.
 */
package sms.model;

import common.base.Money;

public class SmsGatewayBalance {

  public final SmsGatewayParams smsGatewayParams;
  public final Money balance;

  public SmsGatewayBalance(SmsGatewayParams smsGatewayParams, Money balance) {
    this.smsGatewayParams = smsGatewayParams;
    this.balance = balance;
  }

}
