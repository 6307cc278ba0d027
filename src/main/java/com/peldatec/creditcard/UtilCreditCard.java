/*
 * Turns the raw text a card reader types for a swipe into a CreditCardSwipeData and keeps no state
 * between calls. Parsing fills local number, name and expiry strings in two passes, track 1 and
 * then track 2. Only at the end is the expiry text turned into numbers.
 */
package com.peldatec.creditcard;

/**
 * Reads the magnetic stripe of a card as a card reader types it.
 * <p>
 * Track 1 starts with '%' and holds the format code, number, name and expiry:
 * {@code %B4111111111111111^DOE/JOHN^2712101...?}. Track 2 starts with ';' and holds the number
 * and expiry: {@code ;4111111111111111=2712101...?}. The expiry is YYMM.
 */
public final class UtilCreditCard {

    /**
     * Static methods only; no instances.
     */
    private UtilCreditCard() {
    }

    /**
     * Reads a swipe: the number and expiry from track 1, or from track 2 when track 1 is missing or
     * unreadable; the name (LAST/FIRST) only comes from track 1. Parts that cannot be read are
     * left empty (0 for the expiry).
     */
    public static CreditCardSwipeData getSwipeData(String swipe) {
        String number = "";
        String nameFirst = "";
        String nameLast = "";
        String expiry = "";

        // The swipe must not be null, since indexOf is called on it at once.
        int track1 = swipe.indexOf('%');
        if (track1 >= 0) {
            int end = swipe.indexOf('?', track1);
            // Without a closing '?' the data runs to the end of the swipe, so a cut-off swipe is
            // still read.
            String data = swipe.substring(track1 + 1, end < 0 ? swipe.length() : end);
            // The limit -1 keeps trailing empty fields. "%B4111^DOE/JOHN^?" gives three fields, so
            // the number and name are read, and the empty expiry then lets track 2 be tried.
            String[] fields = data.split("\\^", -1);
            if (fields.length >= 3) {
                // The first character of track 1 is its format code ('B' for cards).
                number = fields[0].length() > 1 ? fields[0].substring(1).trim() : "";
                String name = fields[1].trim();
                int slash = name.indexOf('/');
                if (slash >= 0) {
                    nameLast = name.substring(0, slash).trim();
                    nameFirst = name.substring(slash + 1).trim();
                } else {
                    // A name with no '/' is taken whole as the last name, and the first name stays
                    // empty.
                    nameLast = name;
                }
                // Only the first four characters are the expiry, so "2712101..." gives "2712"; the
                // rest of the field is not read.
                expiry = fields[2].length() >= 4 ? fields[2].substring(0, 4) : "";
            }
        }

        int track2 = swipe.indexOf(';');
        // When track 2 is used it replaces both number and expiry, but the names from track 1 are
        // kept. For ";4111=2712?" this gives number "4111" and expiry "2712".
        if (track2 >= 0 && (number.isEmpty() || !isExpiry(expiry))) {
            int separator = swipe.indexOf('=', track2);
            // The '=' must come after the ';'; otherwise track 2 is skipped and the track 1 values
            // stand.
            if (separator > track2) {
                number = swipe.substring(track2 + 1, separator).trim();
                // With fewer than four characters after '=' the expiry is empty, so both expiry
                // numbers end up 0.
                expiry = swipe.length() >= separator + 5 ? swipe.substring(separator + 1, separator + 5) : "";
            }
        }

        int expYear = 0;
        int expMonth = 0;
        if (isExpiry(expiry)) {
            // YYMM: "2712" gives year 2000 + 27 = 2027 and month 12. Two-digit years always land
            // in 2000 to 2099.
            expYear = 2000 + Integer.parseInt(expiry.substring(0, 2));
            expMonth = Integer.parseInt(expiry.substring(2, 4));
        }
        return new CreditCardSwipeData(number, expMonth, expYear, nameFirst, nameLast);
    }

    /**
     * matches() needs the whole string to be four digits, so "2712" passes and "271" or "27121" do
     * not. Null gives false.
     */
    private static boolean isExpiry(String expiry) {
        return expiry != null && expiry.matches("\\d{4}");
    }
}
