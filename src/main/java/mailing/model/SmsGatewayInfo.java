/*
 * Pairs a linked SMS gateway with an optional balance and takes its id from the gateway.
 */
package mailing.model;

import common.base.HasId;
import common.base.Money;

import java.util.Optional;

import sms.model.LinkedSmsGateway;

public class SmsGatewayInfo implements HasId {
  public final LinkedSmsGateway smsGateway;
  public final Optional<Money> balance;

  public SmsGatewayInfo(LinkedSmsGateway _smsGateway, Optional<Money> _balance) {
    smsGateway = _smsGateway;
    balance = _balance;
  }

  @Override
  public int getId() {
    return smsGateway.getId();
  }
}
