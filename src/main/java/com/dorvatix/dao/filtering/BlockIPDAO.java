package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.BlockIP;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_block_ip, the IP addresses whose hits are refused.
 */
public class BlockIPDAO extends GenericFilterDAO<BlockIP> {

    public BlockIPDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<BlockIP> getGenericClass() {
        return BlockIP.class;
    }

    public boolean isIPBlocked(String ip, DBInfo c) throws DaoException {
        return getLongResult("SELECT COUNT(*) FROM #propertydb#.da_block_ip WHERE ip = ?", c, ip) > 0;
    }

    /**
     * Blocks the IP; blocking a blocked IP keeps its first block time.
     */
    public void blockIP(String ip, DBInfo c) throws DaoException {
        executeUpdate("INSERT IGNORE INTO #propertydb#.da_block_ip (ip, created) VALUES (?, UNIX_TIMESTAMP())", c, ip);
    }
}
