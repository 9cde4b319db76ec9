package com.beldetia.ijc.data.convertors;

import java.util.List;

/**
 * Options used with data conversion methods
 * to configure some aspects of data conversion.
 */
public class DataConvertorOptions {

    /// Interface for changing the behavior when parsing numbers in general.
    public static interface Int {

        /**
         * When false, integer conversion rejects numbers with a fractional part; null options
         * count as accepting decimals.
         */
        void setDecimalAccepted(boolean b);

        boolean isDecimalAccepted();
    }

    /**
     * Does nothing unless options implements Int; null is ignored rather than rejected.
     */
    public static void setDecimalAcceptedForInt(Object options, boolean b) {
        if (options instanceof DataConvertorOptions.Int) {
            ((DataConvertorOptions.Int) options).setDecimalAccepted(b);
        }
    }

    // Interface for changing the behavior when parsing text in general.
    public static interface Str {

        void setTruncateTo(int maxLength);

        int getTruncateTo();

        void setMessageToAppend(String s);

        String getMessageToAppend();

        void setDoNotAppendIfLessThan(int i);

        int getDoNotAppendIfLessThan();

        String process(String val, List<String> params);
    }

    /**
     * Ignored unless options implements Str, so null or any other type is left unchanged; all
     * three settings are applied together.
     */
    public static void setTruncationForStrings(Object options, int maxLength, String messageToAppend, int doNotAptendIfLessThan) {
        if (options instanceof Str) {
            Str opts = (Str) options;
            opts.setTruncateTo(maxLength);
            opts.setMessageToAppend(messageToAppend);
            opts.setDoNotAppendIfLessThan(doNotAptendIfLessThan);
        }
    }

    public interface MarvinStructConvertorOptions {

        void setFormat(String format);

        String getFormat();

        void setMolTextMaxLenght(int length);

        int getMolTextMaxLenght();
    }
}
