package com.dorvatix.dao.accounts;

/**
 * The caps of the installed license, read from its decrypted text by AccountsWSDAO.getLicense.
 * Instances are only made from a decrypted license.
 */
public class License {

    private boolean useAccount;
    private int pageViewsAllowance;
    private int retentionAllowance;

    License(boolean useAccount, int pageViewsAllowance, int retentionAllowance) {
        this.useAccount = useAccount;
        this.pageViewsAllowance = pageViewsAllowance;
        this.retentionAllowance = retentionAllowance;
    }

    /**
     * When true the license caps nothing and the property allowances alone apply.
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
