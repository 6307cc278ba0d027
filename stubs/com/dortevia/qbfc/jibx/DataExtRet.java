/*
 * Stand-in for com.dortevia.qbfc.jibx.DataExtRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. It is a custom field value of a
 * returned list record.
 */
package com.dortevia.qbfc.jibx;

/**
 * A custom field of a list record returned by QuickBooks: its name, its type and its value.
 */
public class DataExtRet {

    private String dataExtName;
    private DataExt dataExt;
    private DataExtValue dataExtValue;

    public String getDataExtName() {
        return dataExtName;
    }

    public DataExt getDataExt() {
        return dataExt;
    }

    public DataExtValue getDataExtValue() {
        return dataExtValue;
    }

    /**
     * The type of the custom field.
     */
    public static class DataExt {

        private Type dataExt;

        public Type getDataExt() {
            return dataExt;
        }

        /**
         * The values of the qbXML DataExtType element.
         */
        public enum Type {
            AMTTYPE("AMTTYPE"),
            DATETIMETYPE("DATETIMETYPE"),
            INTTYPE("INTTYPE"),
            PERCENTTYPE("PERCENTTYPE"),
            PRICETYPE("PRICETYPE"),
            QUANTYPE("QUANTYPE"),
            ST_R1024_TYPE("STR1024TYPE"),
            ST_R255_TYPE("STR255TYPE");

            private final String value;

            Type(String value) {
                this.value = value;
            }

            /**
             * The value as qbXML writes it.
             */
            @Override
            public String toString() {
                return value;
            }
        }
    }

    /**
     * The value of the custom field, as text.
     */
    public static class DataExtValue {

        private String dataExtValue;

        public String getDataExtValue() {
            return dataExtValue;
        }
    }
}
