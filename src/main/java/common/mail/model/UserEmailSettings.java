/*
 * Immutable record of one user's mail account: login data, incoming and outgoing server settings,
 * signature and the copy-to-self flag. The id is exposed through getId for HasId, but equalsTo
 * compares every other field and leaves id out, so two records with different ids and identical
 * content count as equal.
 */
package common.mail.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

/**
 "User email" entity
 */
public class UserEmailSettings implements Equivalence<UserEmailSettings>, HasId {
  /**
   * id identifies this record and userId its owner; only userId takes part in equalsTo.
   */
  public final int id, userId;
  public final String email;
  public final String account;
  public final String password;
  public final MailServerSettings incomingMailServer;
  public final MailServerSettings outgoingMailServer;
  public final String signature;
  public final boolean sendCopyToMyself;

  public UserEmailSettings(int id,
                           int userId,
                           String email,
                           String account,
                           String password,
                           MailServerSettings incomingMailServer,
                           MailServerSettings outgoingMailServer,
                           String signature,
                           boolean sendCopyToMyself) {
    this.id = id;
    this.userId = userId;
    this.email = email;
    this.account = account;
    this.password = password;
    this.incomingMailServer = incomingMailServer;
    this.outgoingMailServer = outgoingMailServer;
    this.signature = signature;
    this.sendCopyToMyself = sendCopyToMyself;
  }

  public boolean equalsTo(UserEmailSettings other) {
    // The password is compared too, so records that differ only in password are not equal.
    return EqChain.start()
        .eq(userId, other.userId)
        .eq(email, other.email)
        .eq(account, other.account)
        .eq(password, other.password)
        .eq(incomingMailServer, other.incomingMailServer)
        .eq(outgoingMailServer, other.outgoingMailServer)
        .eq(signature, other.signature)
        .eq(sendCopyToMyself, other.sendCopyToMyself)
        .result();
  }

  public int getId() {
    return id;
  }
}
