/*
 * Splits a task datetime into a date and an "HH:mm" string, and joins them back in the system time
 * zone. An empty time string stands for midnight in both directions.
 */
package agent.tasks;

import common.date.Date;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TaskDateTime {

  public final Date date;
  public final String time;

  public TaskDateTime(Date date, String time) {
    this.date = date;
    this.time = time;
  }

  public static ZonedDateTime getZonedDateTime(Date initialDate, String initialTime) {
    // An empty time means 00:00; any other text must match HH:mm, e.g. "09:05", or parsing throws
    // DateTimeParseException.
    if (initialTime.isEmpty())
      return ZonedDateTime.of(initialDate.toLocalDate(), LocalTime.of(0, 0), ZoneId.systemDefault());
    else
      return ZonedDateTime.of(initialDate.toLocalDate(), LocalTime.parse(initialTime,
          DateTimeFormatter.ofPattern("HH:mm")), ZoneId.systemDefault());
  }

  public static TaskDateTime getTaskDateTime(ZonedDateTime datetime) {
    final Date date;
    String time = "";
    if (datetime != null) {
      date = Date.of(datetime);
      time = datetime.format(DateTimeFormatter.ofPattern("HH:mm"));
      // Midnight maps back to an empty string, which keeps 00:00 stable across both methods; a
      // null datetime gives today with no time.
      if ("00:00".equals(time))
        time = "";
    } else
      date = Date.today();
    return new TaskDateTime(date, time);
  }
}
