/*
 * Immutable message template holding a name, a built-in message kind, a type, a context and the
 * template text. Identity and content are checked separately: equals() compares only the id, while
 * equalsTo() compares every field except the id. A copy made with a with* method therefore still
 * equals() the original but fails equalsTo() once its content differs. NONE is a shared blank
 * template with id 0.
 */
package mailing.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

public class MessageTemplate implements Equivalence<MessageTemplate>, HasId {
  public static final MessageTemplate NONE = new MessageTemplate(0,"",IntrinsicMessage.Undef, MessageType.Mailing,MessageContext.Customer,"");

  public final int id;
  public final String name;
  public final IntrinsicMessage intrinsicMessage;
  public final MessageType type;
  public final MessageContext context;
  public final String template;

  public static MessageTemplate none() {
    return NONE;
  }

  public MessageTemplate(int _id, String _name, IntrinsicMessage _intrinsicMessage, MessageType _type,
      MessageContext _context, String _template) {
    id = _id;
    name = _name;
    type = _type;
    context = _context;
    intrinsicMessage = _intrinsicMessage;
    template = _template;
  }

  @Override
  public boolean equalsTo(MessageTemplate y) {
    return EqChain.start()
        .eq(name, y.name)
        .eqId(intrinsicMessage, y.intrinsicMessage)
        .eqId(type, y.type)
        .eqId(context, y.context)
        .eq(template, y.template)
        .result();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MessageTemplate)) {
      return false;
    }
    MessageTemplate mt = (MessageTemplate) obj;
    return id == mt.id;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int getId() {
    return id;
  }

  /**
   * Each with* method returns a new template that keeps the id and all other fields, leaving this
   * one unchanged.
   */
  public MessageTemplate withName(String _name) {
    return new MessageTemplate(id, _name, intrinsicMessage, type, context, template);
  }

  public MessageTemplate withText(String _text) {
    return new MessageTemplate(id, name, intrinsicMessage, type, context, _text);
  }

  public MessageTemplate withContext(MessageContext _context) {
    return new MessageTemplate(id, name, intrinsicMessage, type, _context, template);
  }
}
