/*
 * Turns an 84-bit information payload into text by appending, in order, a leading field, a value
 * group tagged with valueIdentifier, and an optional date group tagged with dateIdentifier.
 * appendHeader and computeValue override superclass hooks and split one number into a header digit
 * and a five-digit remainder.
 */
package unnamed;

import com.google.zxing.NotFoundException;

public final class DateFieldDecoder extends ZeroPaddedFormatter {

    public static final int longFieldWidth = 20;

    public static final int shortFieldWidth = 8;

    public static final int dateWidth = 16;
    public final String dateIdentifier;
    public final String valueIdentifier;

    public DateFieldDecoder(final BitRow bits, final String valueIdentifier, final String dateIdentifier) {
        super(bits);
        this.dateIdentifier = dateIdentifier;
        this.valueIdentifier = valueIdentifier;
    }

    @Override
    public String decodeContent() throws NotFoundException {
        // this encoding always carries exactly 84 bits
        if (getInformation().getSize() != 84) {
            throw NotFoundException.getNotFoundInstance();
        }
        StringBuilder buf = new StringBuilder();
        // The date starts at bit 68 and spans dateWidth, 16 bits, so it ends exactly at bit 84.
        appendLeadingField(buf, shortFieldWidth);
        appendValueField(buf, 48, longFieldWidth);
        appendDate(buf, 68);
        return buf.toString();
    }

    @Override
    public void appendHeader(StringBuilder buf, int size) {
        buf.append('(');
        buf.append(valueIdentifier);
        // Only the digits above the last five go into the header; for example, size 312345 writes
        // "3", and computeValue keeps the remaining 12345.
        buf.append((size / 100000));
        buf.append(')');
    }

    @Override
    public int computeValue(int numericValue) {
        return numericValue % 100000;
    }

    public final void appendDate(StringBuilder buf, int initPos) {
        int numericValue = getFieldDecoder().extractNumericValue(initPos, dateWidth);
        // This single value means there is no date, so nothing is appended, not even the
        // identifier.
        if (numericValue == 38400) {
            return;
        }
        buf.append('(');
        buf.append(dateIdentifier);
        buf.append(')');
        // The value packs the date as ((year*12)+month-1)*32+day; for example, 7845 gives day 5,
        // month 6 and year 20, and appends "200605".
        int day = numericValue % 32;
        numericValue /= 32;
        int month = numericValue % 12 + 1;
        numericValue /= 12;
        int year = numericValue;
        // Each part is padded to at least two digits, and a year of 100 or more is written in
        // full.
        if (year / 10 == 0) {
            buf.append('0');
        }
        buf.append(year);
        if (month / 10 == 0) {
            buf.append('0');
        }
        buf.append(month);
        if (day / 10 == 0) {
            buf.append('0');
        }
        buf.append(day);
    }
}
