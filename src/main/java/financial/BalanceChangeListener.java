/*
 * Callback that receives a balance change for an object and analytics pair, with its sum,
 * currency, connection and changelog session.
 */
package financial;

import changelog.ChangelogSession;

import common.db.Conn;

import java.math.BigDecimal;
import java.sql.SQLException;

public interface BalanceChangeListener {


    public void balanceChanged(
        int objType,
        int objId,
        int analyticsType,
        int analyticsObj,
        BigDecimal sum,
        int curr,
        Conn conn,
        ChangelogSession changelog
    ) throws SQLException;
}
