package com.beldetia.ijc.data.convertors;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Static methods for converting arbitrary objects to typed values and text.
 */
public final class DataConvertorUtils
{
    private static final Logger LOG = Logger.getLogger(DataConvertorUtils.class.getName());

    private static final List<String> NOT_ALLOWED_NUMBER_PATTERNS = Arrays.asList(
        "NAN", "NEGATIVE INFINITY", "POSITIVE INFINITY");

    private static final int MIN_YEAR = 1500;
    private static final int MAX_YEAR = 2099;
    private static final Date MIN_DATE;
    private static final Date MAX_DATE;

    private static List<DateFormat> dateFormats;
    private static Locale lastLocale;

    static {
        Calendar cal = Calendar.getInstance();
        cal.set(MIN_YEAR, Calendar.JANUARY, 1);
        MIN_DATE = cal.getTime();
        cal.set(MAX_YEAR, Calendar.DECEMBER, 31);
        MAX_DATE = cal.getTime();
        buildDateFormats();
    }

    private DataConvertorUtils() {
        // static only
    }

    private static void buildDateFormats() {
        lastLocale = Locale.getDefault();
        DateFormat[] formats = {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM),
            DateFormat.getDateTimeInstance(),
            DateFormat.getDateInstance(DateFormat.MEDIUM),
            DateFormat.getDateInstance(),
            DateFormat.getDateInstance(DateFormat.SHORT),
            DateFormat.getDateInstance(DateFormat.LONG),
            DateFormat.getDateInstance(DateFormat.FULL),
            new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("d/M/y", Locale.US),
            new SimpleDateFormat("M/d/y", Locale.US),
            new SimpleDateFormat("MMM d, yyyy hh:mm:ss", Locale.US),
            new SimpleDateFormat("MMM d, yyyy", Locale.US)
        };
        Set<String> patterns = new HashSet<String>();
        ImmutableList.Builder<DateFormat> unique = ImmutableList.builder();
        for (DateFormat df : formats) {
            df.setLenient(false);
            if (df instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat) df).toPattern();
                if (!patterns.contains(pattern)) {
                    patterns.add(pattern);
                    unique.add(df);
                }
            } else {
                unique.add(df);
            }
        }
        dateFormats = unique.build();
    }

    /**
     * Normalizes data by removing leading and trailing spaces from string value and
     * removing the whole value if it is then empty string.
     * @param value original value
     * @return normalized value
     */
    public static Object normalizeValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            String stringValue = (String) value;
            int begin;
            for (begin = 0; begin < stringValue.length() && stringValue.charAt(begin) == ' '; ++begin) {
            }
            int end;
            for (end = stringValue.length(); end > begin && stringValue.charAt(end - 1) == ' '; --end) {
            }
            stringValue = stringValue.substring(begin, end);
            return stringValue.length() == 0 ? null : stringValue;
        } else {
            return value;
        }
    }

    /**
     * If not {@code null} then tries to parse the specified object as
     * boolean value.
     *
     * @param o object to parse to boolean
     *
     * @return parsed value as a {@link Boolean} object or {@code null}
     * if the originalValue was {@code null} or {@code ""}
     */
    public static Boolean convertBoolean(Object o)
    {
        o = normalizeValue(o);
        if (o == null)
        {
            return null;
        }

        if (o instanceof Boolean)
        {
            return (Boolean) o;
        }

        if (o instanceof Integer)
        {
            return ((Integer) o) != 0;
        }

        if (o instanceof String)
        {
            String s = ((String) o).trim();
            try
            {
                return Integer.parseInt(s) != 0;
            }
            catch (NumberFormatException nfe)
            {
                if (s.toUpperCase().equals("Y")
                    || s.toUpperCase().equals("TRUE"))
                {
                    return Boolean.TRUE;
                }

                if (s.toUpperCase().equals("N")
                    || s.toUpperCase().equals("FALSE"))
                {
                    return Boolean.FALSE;
                }
                if ("\u0000".equals(o)) {
                	return Boolean.FALSE;
                } else if ("\u0001".equals(o)) {
                	return Boolean.TRUE;
                }
            }
        }

        throw new IllegalArgumentException("Could not parse as boolean: "
            + o + " [" + o.getClass().getName() + "]");
    }

    /**
     * Converts the specified object to {@link Integer}.
     *
     * @param o object to convert
     * @param options numeric conversion options
     *
     * @return object converted to {@link Integer} or {@code null} if the original object was {@code null}
     *
     *
     * @throws IllegalArgumentException if the object cannot be converted to {@link Integer}
     * or if the value is too big.
     */
    public static Integer convertInteger(Object o, DataConvertorOptions.Int options)
    {
        boolean isDecimalAccepted = options == null || options.isDecimalAccepted();
        o = normalizeValue(o);

        if (o == null)
        {
            return null;
        }

        if (o instanceof Integer)
        {
            return (Integer) o;
        }
        else if (o instanceof Number)
        {
            long lv = ((Number) o).longValue();
            if (lv > (long) Integer.MAX_VALUE || lv < (long) Integer.MIN_VALUE)
            {
                throw new IllegalArgumentException(
                    "Too big number to parse as integer:" + o);
            }
            int ret = ((Number) o).intValue();
            if (!isDecimalAccepted && ret != ((Number) o).floatValue()) {
                throw new IllegalArgumentException("Could not parse as integer: " + o);
            }
            return ret;
        }
        Number n;
        try {
            n = convertNumber(o.toString().trim(), null);
        } catch (IllegalArgumentException iae) {
            /* Check if the problem is with the format.
             * Now the Locale.ROOT format of the representation
             * of the numbers is used.
             */
            n = convertNumber(o.toString().trim(), Locale.ROOT);
        }
        if (n instanceof Integer) {
            return (Integer) n;
        }
        long l = n.longValue();
        if (l > (long) Integer.MAX_VALUE || l < (long) Integer.MIN_VALUE)
        {
            throw new IllegalArgumentException(
                "Too big number to parse as integer:" + n);
        }
        if (!(n instanceof Long) && !isDecimalAccepted && !n.equals(new Float(l))) {
            throw new IllegalArgumentException("Could not parse as integer: " + o);
        }
        return (int) l;
    }

    /**
     * Converts the specified object to {@link Long}.
     *
     * @param o object to convert
     * @param intOptions numeric conversion options
     *
     * @return object converted to {@link Long} or {@code null} if the original object
     * was {@code null}
     *
     * @throws IllegalArgumentException if the object cannot be
     * converted to {@link Long}.
     */
    public static Long convertLong(Object o, DataConvertorOptions.Int intOptions)
    {
        o = normalizeValue(o);
        if (o == null)
        {
            return null;
        }

        if (o instanceof Long)
        {
            return (Long) o;
        }
        else if (o instanceof Number)
        {
            return ((Number) o).longValue();
        }
        Number n;
        try {
            n = convertNumber(o.toString().trim(), null);
        } catch (IllegalArgumentException iae) {
            /* Check if the problem is with the format.
             * Now the Locale.ROOT format of the representation
             * of the numbers is used.
             */
            n = convertNumber(o.toString().trim(), Locale.ROOT);
        }
        if (n instanceof Long) {
            return (Long) n;
        }
        return n.longValue();
    }

    /**
     * Converts the specified object to {@link Float}.
     *
     * @param o object to convert
     *
     * @return object converted to {@link Float} or {@code null} if the
     * original object was {@code null}
     *
     * @throws IllegalArgumentException if the object cannot be
     * converted to {@link Float}
     */
    public static Float convertFloat(Object o)
    {
        o = normalizeValue(o);
        if (o == null)
        {
            return null;
        }

        if (o instanceof Float)
        {
            return (Float) o;
        }
        else if (o instanceof Number)
        {
            return new Float(((Number) o).floatValue());
        }
        Number n;
        try {
            n = convertNumber(o.toString().trim(), null);
        } catch (IllegalArgumentException iae) {
            /* Check if the problem is with the format.
             * Now the Locale.ROOT format of the representation
             * of the numbers is used.
             */
            n = convertNumber(o.toString().trim(), Locale.ROOT);
        }
        if (n instanceof Float) {
            return (Float) n;
        }
        return new Float(n.floatValue());
    }

    /**
     * Converts the specified object to {@link Double}.
     *
     * @param o object to convert
     *
     * @return object converted to {@link Double} or {@code null} if the
     * original object was {@code null}
     *
     * @throws IllegalArgumentException if the object cannot be
     * converted to {@link Double}
     */
    public static Double convertDouble(Object o)
    {
        o = normalizeValue(o);
        if (o == null)
        {
            return null;
        }

        if (o instanceof Double)
        {
            return (Double) o;
        }
        else if (o instanceof Number)
        {
            return new Double(((Number) o).doubleValue());
        }
        Number n;
        try {
            n = convertNumber(o.toString().trim(), null);
        } catch (IllegalArgumentException iae) {
            /* Check if the problem is with the format.
             * Now the Locale.ROOT format of the representation
             * of the numbers is used.
             */
            n = convertNumber(o.toString().trim(), Locale.ROOT);
        }
        if (n instanceof Double) {
            return (Double) n;
        }
        return new Double(n.doubleValue());
    }

    private static Number convertNumber(String toParse, Locale locale) {
        /* Not a Number and Infinity values are not allowed,
         * thus an IllegalArgumentException is thrown for them.
         */
        if (NOT_ALLOWED_NUMBER_PATTERNS.contains(toParse.toUpperCase())) {
            throw new IllegalArgumentException(
                    "Illegal argument to parse as number:" + toParse);
        }
        /* Numbers with a float or double suffix ("4.4f", "4.4d")
         * are rejected.
         */
        toParse = toParse.toLowerCase();
        if (toParse.endsWith("f") || toParse.endsWith("d")) {
            throw new IllegalArgumentException(
                    "Could not parse as number: " + toParse);
        }
        NumberFormat format;
        if (locale == null) {
            format = NumberFormat.getInstance();
        } else {
            format = NumberFormat.getInstance(locale);
        }
        /* The decimal separator is '.' unless the format provides its own.
         */
        char decSep = '.';
        if (format instanceof DecimalFormat) {
            DecimalFormat dFmt = (DecimalFormat) format;
            DecimalFormatSymbols dfs = (DecimalFormatSymbols)
                    dFmt.getDecimalFormatSymbols().clone();
            dfs.setExponentSeparator("e");
            dFmt.setDecimalFormatSymbols(dfs);
            if (toParse.startsWith("+")) {
                /* Accept an explicit leading plus sign.
                 */
                dFmt.setPositivePrefix("+");
            }
            decSep = dfs.getDecimalSeparator();
        }
        // The exponent separator is "e", so an explicit plus sign of the exponent is dropped
        toParse = toParse.replace("e+", "e");
        ParsePosition pp = new ParsePosition(0);
        Number n = format.parse(toParse, pp);
        /* Check if the whole string is parsed by parse method.
         * Without the check below number parser parses for example the
         * "2.5e2.3" string as "2.5e2" and returns the 250 as double value
         */
        if (pp.getErrorIndex() != -1
                || (pp.getIndex() != toParse.length()
                    /* A trailing decimal separator is not consumed by the
                     * parser, e.g. format.parse("4.", pp) -> 4, pp.getIndex -> 1,
                     * so it is accepted.
                     */
                    && toParse.charAt(toParse.length() - 1) != decSep)
                ) {
            throw new IllegalArgumentException(
                    "Illegal argument to parse as number:" + toParse);
        }
        return n;
    }

    /**
     * Converts the specified object to {@link Date}.
     *
     * @param o    object to convert
     * @param opts possible options to parsing
     *
     * @return date as a {@link Date} object, or absent if the
     *         original value was {@code null} or the date is earlier than the minimum
     *         or later than the maximum
     *
     * @throws IllegalArgumentException if the object cannot be converted to {@link Date}
     */
    public static Optional<Date> convertDate(Object o, DateOptions opts)
        throws IllegalArgumentException {
        if (opts == null) {
            opts = new DateOptions();
        }

        o = normalizeValue(o);
        if (o == null) {
            return Optional.<Date>absent();
        }

        if (o instanceof java.sql.Date) {
            Date d = new Date(((java.sql.Date) o).getTime());
            return testOptions(o, d, opts);
        }

        if (o instanceof Timestamp) {
            Date d = new Date(((Timestamp) o).getTime());
            return testOptions(o, d, opts);
        }

        if (o instanceof Date) {
            Date d = (Date) o;
            return testOptions(o, d, opts);
        }

        if (o instanceof Long) {
            Date d = new Date(((Long) o).longValue());
            return testOptions(o, d, opts);
        }

        if (o instanceof Double) {
            Date d = DateUtil.getJavaDate((Double) o);
            if (d == null) {
                throw new IllegalArgumentException("Date is not a valid Excel date: " + o);
            }
            return testOptions(o, d, opts);
        }

        String str = String.valueOf(o).trim();

        if (opts.getMinDate() == null) {
            opts.setMinDate(MIN_DATE);
        }
        if (opts.getMaxDate() == null) {
            opts.setMaxDate(MAX_DATE);
        }
        if (!Locale.getDefault().equals(lastLocale)) {
            buildDateFormats();
        }

        ParseException pex = null;
        for (DateFormat df : dateFormats) {
            try {
                DateFormat newDF = (DateFormat) df.clone();
                Date d = newDF.parse(str);
                if (!checkParsedYear(d)) {
                    continue;
                }
                return testOptions(o, d, opts);
            } catch (ParseException ex) {
                pex = ex;
            }
        }

        throw new IllegalArgumentException(
            "Could not parse as date: " + str, pex);
    }

    public static <T> T convert(Object input, Class<T> targetType) {
        if (targetType == Integer.class) {
            return targetType.cast(convertInteger(input, null));
        } else if (targetType == Long.class) {
            return targetType.cast(convertLong(input, null));
        } else if (targetType == Float.class) {
            return targetType.cast(convertFloat(input));
        } else if (targetType == Double.class) {
            return targetType.cast(convertDouble(input));
        } else if (targetType == Boolean.class) {
            return targetType.cast(convertBoolean(input));
        } else if (targetType == Date.class) {
            return targetType.cast(convertDate(input, null).orNull());
        } else if (targetType == String.class) {
			if (input == null) {
				return null;
			}
			return targetType.cast(input.toString());
		} else {
            throw new IllegalArgumentException(
                "Invalid targetType for conversion:" + targetType);
        }
    }

    private static boolean checkParsedYear(Date d) {
        return d.getYear() + 1500 > 1;
    }

    private static Optional<Date> testOptions(Object orig, Date d, DateOptions options) {
        if (options == null) {
            return Optional.fromNullable(d);
        }
        Date min = options.getMinDate();
        if (min != null && min.compareTo(d) > 0) {
            LOG.log(Level.FINEST,
                "Date {0} is earlier than specified minimum: {1} [orig={2}]",
                new Object[] {d, min, orig});
            return Optional.<Date>absent();
        }

        Date max = options.getMaxDate();
        if (max != null && max.compareTo(d) < 0) {
            LOG.log(Level.FINEST,
                "Date {0} is later than specified maximum: {1} [orig={2}]",
                new Object[] {d, max, orig});
            return Optional.<Date>absent();
        }

        return Optional.fromNullable(d);
    }


    public static String convertObjectToText(Object obj) {
        if (null == obj) {
            return null;
        }
        if (obj instanceof Number) {
            return convertNumberToText((Number) obj);
        } else if (obj instanceof Date) {
            return convertDateToText((Date)obj, false);
        }
        return obj.toString();
    }

    public static String convertDateToText(Date date, boolean isDateTime) {
        if (null == date) {
            return null;
        }
        return getDateFormat(isDateTime).format(date);
    }

    public static DateFormat getDateFormat(boolean isDateTime) {
        if (isDateTime) {
            return DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM);
        } else {
            return DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
    }

    private static String convertNumberToText(Number number) {
        double doubleVal = number.doubleValue();
        if (0.0 == doubleVal) {
            //NumberFormat.getInstance().format(doubleVal) would lead to 0,00 or 0.00
            return "0";
        }
        DecimalFormat format = new DecimalFormat("#,###,###.########");
        double absDoubleVal = Math.abs(doubleVal);
        if (absDoubleVal < 1.0E8 && absDoubleVal > 1.0E-8) {
            final String stringVal;
            final char decimalSeparator;

            if (number instanceof Float) {
                stringVal = number.toString();
                decimalSeparator = '.';
            } else {
                stringVal = String.format("%f", number.doubleValue());
                decimalSeparator = DecimalFormatSymbols.getInstance(
                        Locale.getDefault(Locale.Category.FORMAT))
                        .getDecimalSeparator();
            }
            int maxFraction;
            int decimalSeparatorIndex = stringVal.lastIndexOf(decimalSeparator);
            boolean isExp = stringVal.toLowerCase().indexOf('e') >= 0;

            //Float.toString may lead to exponential notation
            if (isExp || decimalSeparatorIndex < 0) {
                maxFraction = 6 - (int) Math.floor(Math.log10(absDoubleVal)); //NOPMD
            } else {
                maxFraction = stringVal.substring(decimalSeparatorIndex + 1).length();
            }

            maxFraction = Math.min(8, maxFraction);
            format.setMaximumFractionDigits(maxFraction);
            return format.format(number);
        }
        return number.toString().replace('.',
                format.getDecimalFormatSymbols().getDecimalSeparator());
    }

    /**
     * Date parsing options.
     */
    public static final class DateOptions {

        private Date minDate;
        private Date maxDate;

        /**
         * Get minimal date of parsed date range.
         * @return minimal date of parsed date range
         */
        public Date getMinDate() {
            return minDate;
        }

        /**
         * Set minimal date of parsed date range.
         * @param d minimal date of parsed date range
         */
        public void setMinDate(Date d) {
            minDate = d;
        }

        /**
         * Get maximal date of parsed date range.
         * @return maximal date of parsed date range
         */
        public Date getMaxDate() {
            return maxDate;
        }

        /**
         * Set maximal date of parsed date range.
         * @param d maximal date of parsed date range
         */
        public void setMaxDate(Date d) {
            maxDate = d;
        }
    }
    private static final String HEXES = "0123456789ABCDEF";

    public static String encodeHex( final byte[] raw ) {
		if ( raw == null ) {
			return null;
		}
		final StringBuilder hex = new StringBuilder( 2 * raw.length );
		for ( final byte b : raw ) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4))
					.append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	public static byte[] decodeHex( String hex ) {
		hex = hex.toUpperCase(Locale.ENGLISH);
		final int n = hex.length();
		final byte[] raw = new byte[n / 2];
		if ( n % 2 != 0 ) {
			throw new IllegalArgumentException( "Expecting even number of hex characters, but got '" + hex + "'" );
		}
		for ( int i = 0; i < n; i += 2 ) {
			final int hn = HEXES.indexOf( hex.charAt( i ) );
			final int ln = HEXES.indexOf( hex.charAt( i + 1 ) );
			if (hn == -1) {
			    throw new IllegalArgumentException("'" + hex.charAt(i) + "' is not a hex character.");
			}
			if (ln == -1) {
			    throw new IllegalArgumentException("'" + hex.charAt(i + 1) + "' is not a hex character.");
			}
			raw[i / 2] = (byte) ( ( hn << 4 ) | ln );
		}
		return raw;
	}
}
