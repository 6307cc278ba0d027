/*
 * Mutable bean for one entry of a Xero chart of accounts, using AccountType and AccountStatus for
 * its classifying fields. Every field starts null, and the accessors neither check nor convert
 * anything.
 */
package com.dortevia.integration.xero.objects;

/**
 * A Xero account of the chart of accounts.
 */
public class Account {

    /**
     * Xero's identifier for the account, kept apart from code, which holds the account's own code.
     */
    private String accountID;
    private String code;
    private String name;
    private AccountType type;
    /**
     * ACTIVE or ARCHIVED, or null until it is set.
     */
    private AccountStatus status;
    private String description;
    private String bankAccountNumber;
    /**
     * Whether payments can be made to the account (not for bank accounts).
     */
    private Boolean enablePaymentsToAccount;

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType type) {
        this.type = type;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    /**
     * Returns the boxed Boolean as stored, so null stands for not set, and unboxing it into a
     * boolean would throw NullPointerException.
     */
    public Boolean getEnablePaymentsToAccount() {
        return enablePaymentsToAccount;
    }

    public void setEnablePaymentsToAccount(Boolean enablePaymentsToAccount) {
        this.enablePaymentsToAccount = enablePaymentsToAccount;
    }
}
