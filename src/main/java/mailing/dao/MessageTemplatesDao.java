/*
 * Reads and edits the SMS message templates kept in the sms_templates table. Loads share the
 * column list from select, and model maps the stored ids for type, intrinsic message and context
 * back to their enum values. loadSmsTemplates filters by any mix of context, type and intrinsic
 * message, and an empty Optional leaves that filter off. Each edit method writes one column of the
 * row with the given id, while insert sets only type and context, so name and text are filled in
 * by rename and saveTemplateText.
 */
package mailing.dao;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import mailing.model.IntrinsicMessage;
import mailing.model.MessageContext;
import mailing.model.MessageTemplate;
import mailing.model.MessageType;

import common.base.IdName;
import util.sql.SqlUpdate;

public class MessageTemplatesDao {

  public static Optional<MessageTemplate> loadSmsTemplate(int templateId, Conn c) throws SQLException {
    SqlSelect q = select(c);
    q.condition("id", templateId);
    // fetchFirst yields an empty Optional when no template has that id.
    return q.fetchFirst(MessageTemplatesDao::model);
  }

  public static List<MessageTemplate> loadSmsTemplates(Conn c) throws SQLException {
    // All three filters are empty, so every template is returned.
    return loadSmsTemplates(Optional.empty(), Optional.empty(), Optional.empty(), c);
  }

  public static List<IdName> loadOrderSmsTemplateNames(Conn c) throws SQLException {
    SqlSelect q = new SqlSelect("sms_templates", c);
    q.select("id");
    q.select("name");
    q.condition("context", MessageContext.Order);
    // The lambda ignores its index and reads q's current row; only templates in the Order context
    // are listed, with just id and name.
    return q.fetch(i -> new IdName(q.getInt("id"), q.getString("name")));
  }

  public static List<MessageTemplate> loadSmsTemplates(Optional<MessageContext> context, Optional<MessageType> type,
                                                       Optional<IntrinsicMessage> intrinsicMessage, Conn c) throws SQLException {
    List<MessageTemplate> result = Lists.newArrayList();

    SqlSelect q = select(c);

    // Each present filter adds one condition. For example, context Order with type and intrinsic
    // message empty returns every order template of any type.
    if (context.isPresent())
      q.condition("context", context.get());

    if (type.isPresent())
      q.condition("type", type.get());

    if (intrinsicMessage.isPresent())
      q.condition("intrinsic_message", intrinsicMessage.get());

    while (q.next())
      result.add(model(q));

    return result;
  }

  /**
   * Expects q to be positioned on a row; each of the three enum columns is read as an int id and
   * mapped through getById.
   */
  private static MessageTemplate model(SqlSelect q) throws SQLException {
    int id = q.getInt("id");
    String name = q.getString("name");
    String template = q.getString("template");
    MessageType type = MessageType.getById(q.getInt("type"));
    IntrinsicMessage intrinsicMessage = IntrinsicMessage.getById(q.getInt("intrinsic_message"));
    MessageContext context = MessageContext.getById(q.getInt("context"));
    return new MessageTemplate(id, name, intrinsicMessage, type, context, template);
  }

  private static SqlSelect select(Conn c) {
    SqlSelect q = new SqlSelect("sms_templates", c);
    q.select("id");
    q.select("name");
    q.select("type");
    q.select("context");
    q.select("intrinsic_message");
    q.select("template");
    return q;
  }

  /**
   * Only the template text is replaced; the other columns are kept.
   */
  public static void saveTemplateText(String text, int templateId, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("sms_templates", c);
    u.set("template", text);
    u.updateWithId(templateId);
  }

  public static void saveContext(MessageContext context, int templateId, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("sms_templates", c);
    u.set("context", context);
    u.updateWithId(templateId);
  }

  public static void rename(String name, int templateId, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("sms_templates", c);
    u.set("name", name);
    u.updateWithId(templateId);
  }

  /**
   * Returns the id of the newly inserted row.
   */
  public static int insert(MessageType type, MessageContext context, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("sms_templates", c);
    u.set("type", type);
    u.set("context", context);
    return u.inserted();
  }

  public static void delete(int id, Conn c) throws SQLException {
    SqlUpdate.delete(id, "sms_templates", c);
  }
  
}
