package com.beldetia.ijc.data.convertors;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class DataConvertorUtilsTest {

    private Locale locale;
    private TimeZone zone;

    @Before
    public void fixLocale() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void numbersByLocale() {
        assertEquals(1234.5, DataConvertorUtils.convertDouble(" 1,234.5 "), 0);
        assertEquals(250.0, DataConvertorUtils.convertDouble("2.5E+2"), 0);
        assertEquals(4.0, DataConvertorUtils.convertDouble("+4."), 0);
        assertEquals(Long.valueOf(3000000000L), DataConvertorUtils.convertLong("3000000000", null));
        assertEquals(Integer.valueOf(4), DataConvertorUtils.convertInteger("4.5", null));
        assertNull(DataConvertorUtils.convertFloat("   "));
        Locale.setDefault(Locale.GERMANY);
        assertEquals(1234.5, DataConvertorUtils.convertDouble("1.234,5"), 0);
        // not a German number, read again in the root locale
        assertEquals(Float.valueOf(1234.5f), DataConvertorUtils.convertFloat("1,234.5"));
        assertEquals(Integer.valueOf(7), DataConvertorUtils.convert("7", Integer.class));
    }

    @Test
    public void numberRefusals() {
        DataConvertorOptions.Int noDecimals = new DataConvertorOptions.Int() {
            private boolean accepted = true;

            public void setDecimalAccepted(boolean b) {
                accepted = b;
            }

            public boolean isDecimalAccepted() {
                return accepted;
            }
        };
        DataConvertorOptions.setDecimalAcceptedForInt(noDecimals, false);
        assertEquals(Integer.valueOf(4), DataConvertorUtils.convertInteger(4.0, noDecimals));
        for (Object bad : new Object[]{"NaN", "Positive Infinity", "4.4f", "2d", "2.5e2.3", "12abc", "4.5", 4.5,
                "3000000000"}) {
            try {
                fail(bad + " gave " + DataConvertorUtils.convertInteger(bad, noDecimals));
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            fail("wrapped to " + DataConvertorUtils.convertInteger(3000000000L, null));
        } catch (IllegalArgumentException expected) {
        }
        try {
            DataConvertorUtils.convert("1", StringBuilder.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void booleans() {
        Object[] trues = {"Y", "true", " 2 ", 1, Boolean.TRUE, "\u0001"};
        Object[] falses = {"n", "FALSE", "0", 0, "\u0000"};
        for (Object o : trues) {
            assertEquals(String.valueOf(o), Boolean.TRUE, DataConvertorUtils.convertBoolean(o));
        }
        for (Object o : falses) {
            assertEquals(String.valueOf(o), Boolean.FALSE, DataConvertorUtils.convertBoolean(o));
        }
        assertNull(DataConvertorUtils.convertBoolean("  "));
        for (Object bad : new Object[]{"yes", 1L}) {
            try {
                DataConvertorUtils.convertBoolean(bad);
                fail(String.valueOf(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void dates() {
        Date march15 = new GregorianCalendar(2020, Calendar.MARCH, 15).getTime();
        assertEquals(march15, DataConvertorUtils.convertDate("2020-03-15", null).get());
        assertEquals(march15, DataConvertorUtils.convertDate("Mar 15, 2020", null).get());
        assertEquals(march15, DataConvertorUtils.convertDate("3/15/2020", null).get());
        // spreadsheet serial date
        assertEquals(march15, DataConvertorUtils.convertDate(43905.0, null).get());
        assertEquals(march15, DataConvertorUtils.convertDate(march15.getTime(), null).get());
        assertEquals(march15, DataConvertorUtils.convertDate(new java.sql.Date(march15.getTime()), null).get());
        assertEquals("Mar 15, 2020", DataConvertorUtils.convertObjectToText(march15));
        assertFalse(DataConvertorUtils.convertDate(null, null).isPresent());
        // earlier than the default minimum (year 1500)
        assertFalse(DataConvertorUtils.convertDate("1400-01-01", null).isPresent());
        DataConvertorUtils.DateOptions opts = new DataConvertorUtils.DateOptions();
        opts.setMinDate(new Date(march15.getTime() + 1));
        assertFalse(DataConvertorUtils.convertDate(march15, opts).isPresent());
        // later than the default maximum (year 2099)
        assertFalse(DataConvertorUtils.convertDate("2150-01-01", null).isPresent());

        Locale.setDefault(Locale.GERMANY);
        assertEquals(march15, DataConvertorUtils.convertDate("15.03.2020", null).get());
        for (Object bad : new Object[]{"2020-13-45", "someday", -1.0}) {
            try {
                DataConvertorUtils.convertDate(bad, null);
                fail(String.valueOf(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void text() {
        assertEquals("1,234.5", DataConvertorUtils.convertObjectToText(1234.5));
        assertEquals("0.1", DataConvertorUtils.convertObjectToText(0.1f));
        assertEquals("0", DataConvertorUtils.convertObjectToText(-0.0));
        assertEquals("1.5E9", DataConvertorUtils.convertObjectToText(1.5e9));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("1.234,5", DataConvertorUtils.convertObjectToText(1234.5));
    }

    @Test
    public void hex() {
        byte[] raw = {0, 15, (byte) 0xA0, (byte) 0xFF};
        assertEquals("000FA0FF", DataConvertorUtils.encodeHex(raw));
        assertArrayEquals(raw, DataConvertorUtils.decodeHex("000fa0Ff"));
        assertNull(DataConvertorUtils.encodeHex(null));
        for (String bad : new String[]{"ABC", "0G", "G0"}) {
            try {
                DataConvertorUtils.decodeHex(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
