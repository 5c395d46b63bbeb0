/*
 * Gateway credentials and an optional sender, compared field by field and checked for
 * completeness.
 */
package sms.model;

import common.base.EqChain;
import common.base.Equivalence;

import java.util.Optional;

public class SmsGatewayParams implements Equivalence<SmsGatewayParams> {

  public final String apiKey;
  public final String user;
  public final String password;
  public final Optional<String> sender;

  public SmsGatewayParams(String apiKey, String user, String password, Optional<String> sender) {
    this.apiKey = apiKey;
    this.user = user;
    this.password = password;
    this.sender = sender;
  }

  @Override
  public boolean equalsTo(SmsGatewayParams params) {
    return EqChain.start()
        .eq(this.apiKey, params.apiKey)
        .eq(this.user, params.user)
        .eq(this.password, params.password)
        .eqOptStr(this.sender, params.sender)
        .result();
  }

  public boolean isConfigured() {
    // Configured when an API key is set, or when both user and password are set; for example, a
    // user without a password and without a key gives false.
    return !apiKey.isEmpty() || !(user.isEmpty() || password.isEmpty());
  }

}
