/*
 * Describes an SMS gateway by its auth style, cname and title, and builds an API client from
 * gateway parameters.
 */
package mailing.model;

import common.base.HasId;

import sms.SmsGatewayApi;
import sms.model.SmsGatewayParams;

public interface SmsGateway extends HasId {
  boolean isApiKeyAuth();
  boolean isUserAndApiAuth();
  String cname();
  String title();

  SmsGatewayApi getApi(SmsGatewayParams p);
}
