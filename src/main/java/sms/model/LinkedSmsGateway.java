/*
 * Binds a gateway to its credentials and sender under a numeric id, with a flag that marks the
 * default link. The credentials are wrapped in SmsGatewayParams, which supplies the gateway API
 * and decides whether the link counts as configured.
 */
package sms.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

import java.util.Optional;

import mailing.model.SmsGateway;

import sms.SmsGatewayApi;

public class LinkedSmsGateway implements HasId, Equivalence<LinkedSmsGateway> {

  public final int id;
  public final SmsGateway gateway;
  public final SmsGatewayParams params;
  public final boolean isDefaultGateway;

  public LinkedSmsGateway(int id, SmsGateway gateway, String apiKey, String user, String password,
      String sender, boolean isDefaultGateway) {
    this.id = id;
    this.gateway = gateway;
    // An empty sender string becomes an absent Optional; a null sender throws here.
    this.params = new SmsGatewayParams(apiKey, user, password,
        sender.isEmpty() ? Optional.empty() : Optional.of(sender));
    this.isDefaultGateway = isDefaultGateway;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public boolean equalsTo(LinkedSmsGateway gateway) {
    return EqChain.start()
        .eq(this.params, gateway.params)
        .eq(this.isDefaultGateway, gateway.isDefaultGateway)
        .result();
  }

  public SmsGatewayApi api() {
    return gateway.getApi(params);
  }

  public boolean isConfigured() {
    return params.isConfigured();
  }

}
