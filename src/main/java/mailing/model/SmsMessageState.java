package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import mailing.Dict;

/**
 * Ids are stored values; an unknown id falls back to New.
 */
public enum SmsMessageState implements HasId {
// Перечень адекватных состояний СМС:

// Непосылаемые в шлюз:
  New(0), // 0. Новая (в том числе неготовая/раскрытая сообщения)

// Посылаемые в шлюз:
  Accepted(1), // Принята шлюзом к отправке
  Sent(2), // Переслана в SMSC (Отправлена)
  Delivered(3), // Доставлена
  /**
   * Error is the only failure state that still allows a resend; states 5 to 7 block resending.
   */
  Error(4), // Любые типа ошибок в постановке на отправку, в их получении и проверке статусов
  // (все, что не защищено от дальнейших повторных посылок)

// Ошибки, защищенные от дальнейших повторных посылок:
  FailedToSend(5), // Ошибка отправки в SMSC (неверный телефон или что-то такое).
  CancelledByUser(6), // Отказ в посылке
  FailedToGetStatus(7), // Не получен статус "Доставлена"
  ;

  public final int id;
  public final String label;

  SmsMessageState(int _id) {
    id = _id;
    label = EnumUtils.getLabel(this, Dict.get());
  }

  public static SmsMessageState getById(int id) {
    return EnumUtils.getById(id, values(), New);
  }

  @Override
  public int getId() {
    return id;
  }
}
