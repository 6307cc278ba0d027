package com.peldatec.common;

import java.io.Serializable;

/**
 * Shared by the classes that build and send email (the email settings and the schedule emailer),
 * which implement it to use its types by their simple names.
 */
public interface EmailClientConst {

    /**
     * One recipient: the email address and the display name that goes with it (null when none).
     */
    class EmailAddress implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String address;
        private final String name;

        public EmailAddress(String address, String name) {
            this.address = address;
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        /**
         * The name followed by the address in angle brackets, or the address alone when there is
         * no name.
         */
        @Override
        public String toString() {
            if (name == null || name.isEmpty()) {
                return address;
            }
            return name + " <" + address + ">";
        }
    }
}
