/*
 * Pairs a user name, fixed at construction, with a start time that defaults to the moment of
 * creation and can be replaced later.
 */
package com.peldatec.eve.modules.logic;

import java.util.Date;

public class AccountingConnectionFlag {
        private String userName;
        private Date startDate;

        public AccountingConnectionFlag (String userName) {
            this.userName = userName;
            // Stamps the current time, so a newly built flag never has a null start date.
            setStartDate(new Date());
        }

        public String getUserName() {
            return userName;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startingDate) {
            this.startDate = startingDate;
        }
    }
