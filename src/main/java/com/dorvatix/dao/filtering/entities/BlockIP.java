package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An IP address whose hits are refused, with the time (epoch seconds) it was blocked.
 */
@Table(name = "da_block_ip")
public class BlockIP {

    @Id
    private String ip;
    private int created;
}
