/*
 * Reads the company record and keeps the default one in a field shared by all callers until
 * resetCompany clears it.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.accounts.CompanyFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the company that owns the database. The default company is read often (documents,
 * defaults), so it is kept once read until {@link #resetCompany()} is called after a change.
 */
@Repository
public class CompanyRepository extends BaseRepository<CompanyFpo> {

    /**
     * volatile makes a value stored by one thread visible to the others. Two first calls at the
     * same time may both query, and the last one stored wins.
     */
    private volatile CompanyFpo defaultCompany;

    public CompanyRepository() {
        super(CompanyFpo.class);
    }

    /**
     * @return the company marked as default, else the first stored one; null when there is none
     */
    public CompanyFpo getDefaultCompany() {
        CompanyFpo company = defaultCompany;
        if (company == null) {
            // The CASE sorts a company with the default flag first, then by lowest id. When
            // nothing is stored, null is kept, so the query runs again on the next call.
            company = findFirst("SELECT c FROM CompanyFpo c ORDER BY CASE WHEN c.defaultFlag = true THEN 0 ELSE 1 END, c.id");
            defaultCompany = company;
        }
        return company;
    }

    /**
     * Forgets the kept default company, so that the next call reads it again.
     */
    public void resetCompany() {
        defaultCompany = null;
    }

    /**
     * @return whether a company is stored; there is only ever one
     */
    public boolean alreadyExists() {
        return count("SELECT COUNT(c) FROM CompanyFpo c") > 0;
    }
}
