package com.dorvatix.dao.accounts;

/**
 * The caps of the installed licence, read from its decrypted text by AccountsWSDAO.getLicense.
 * Instances are only made from a decrypted licence.
 */
public class License {

    private final boolean useAccount;
    private final int pageViewsAllowance;
    private final int retentionAllowance;

    License(boolean useAccount, int pageViewsAllowance, int retentionAllowance) {
        this.useAccount = useAccount;
        this.pageViewsAllowance = pageViewsAllowance;
        this.retentionAllowance = retentionAllowance;
    }

    /**
     * When true the licence caps nothing and the property allowances alone apply.
     */
    public boolean isUseAccount() {
        return useAccount;
    }

    /**
     * The most page views a property may collect.
     */
    public int getPageViewsAllowance() {
        return pageViewsAllowance;
    }

    /**
     * The most page views a property with its own retention allowance may process.
     */
    public int getRetentionAllowance() {
        return retentionAllowance;
    }
}
