package com.dorvatix.dao.stats;

import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.AccountSizes;
import com.dorvatix.exceptions.DaoException;

import java.util.Date;
import java.util.List;

/**
 * DAO for server_stats.account_sizes: the size of each account's database per date.
 */
public class AccountSizesDAO extends GenericStatsDAO<AccountSizes> {

    public AccountSizesDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<AccountSizes> getGenericClass() {
        return AccountSizes.class;
    }

    /**
     * Measures the account database (data and indexes of its tables) and stores the size under
     * today's date, replacing that of an earlier run today.
     */
    public void generateStats(AccountInfo account, DBInfo accountClient, DBInfo statsClient) throws DaoException {
        long size = getLongResult("SELECT COALESCE(SUM(data_length + index_length), 0) FROM information_schema.tables "
                + "WHERE table_schema = ?", accountClient, accountClient.getDatabase());
        executeUpdate("INSERT INTO server_stats.account_sizes (date, account, dbname, `size`) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE dbname = VALUES(dbname), `size` = VALUES(`size`)",
                statsClient, new java.sql.Date(System.currentTimeMillis()), account.getAccountNumber(),
                accountClient.getDatabase(), size);
    }

    public List<AccountSizes> getStats(Date date, DBInfo statsClient) throws DaoException {
        return getSQLQueryResult("SELECT * FROM server_stats.account_sizes WHERE date = ? ORDER BY account",
                statsClient, new java.sql.Date(date.getTime()));
    }
}
