/*
 * Runs CustomerStateLogRestorer on the connection, then logs the number of restored state changes
 * and the elapsed milliseconds from a Guava stopwatch.
 */
package agent.patch;

import com.google.common.base.Stopwatch;

import customer.CustomerStateLogRestorer;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import patch.Patch;

public class Patch190924_RestoreCustomerStateLog extends Patch {

  @Override
  public void run() throws SQLException {
    final Stopwatch sw = Stopwatch.createStarted();
    int count = new CustomerStateLogRestorer().run(conn);
    log("Restored %d state changes in " + sw.stop().elapsed(TimeUnit.MILLISECONDS) + " millis", count);
  }
}
