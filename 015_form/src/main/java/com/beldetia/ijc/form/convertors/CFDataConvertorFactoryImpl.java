/*
 * Builds a CFDataConvertor for a CFFieldType by wrapping one of the SFDataConvertor
 * implementations in a DataConvertor adapter, which forwards both acceptance checks and
 * conversion. The convertor instances live in the Convertors enum, so every wrapper returned for a
 * given type delegates to the same shared instance.
 */
package com.beldetia.ijc.form.convertors;

import com.im.ijc.cf.api.CFDataConvertor;
import com.im.ijc.cf.api.CFFieldType;
import com.im.ijc.cf.spi.CFDataConvertorFactory;

public final class CFDataConvertorFactoryImpl implements CFDataConvertorFactory {

    /**
     * Boolean.getBoolean reads the system property once, at class load. Only the value true,
     * ignoring case, selects FloatConvertor for FLOAT fields; otherwise DoubleConvertor is used.
     */
    private static final boolean SINGLE_PRECISION = Boolean.getBoolean("ijc.single.precision.decimals");

    enum Convertors {
        INTEGER_CONVERTOR (new IntegerConvertor()),
        FLOAT_CONVERTOR(new FloatConvertor()), 
        DOUBLE_CONVERTOR(new DoubleConvertor()), 
        TEXT_CONVERTOR(new TextConvertor()), 
        DATE_CONVERTOR(new DateConvertor()),
        NO_CONVERTOR(new NonConvertor());

        private final SFDataConvertor convertor;

        private Convertors(final SFDataConvertor convertor) {
            this.convertor = convertor;
        }

        public SFDataConvertor getConvertor() {
            return convertor;
        }
    }

    public CFDataConvertor newConvertor(final CFFieldType fieldType) {
        switch (fieldType) {
            case INTEGER:
                return new DataConvertor(Convertors.INTEGER_CONVERTOR.getConvertor());
            case FLOAT:
                return new DataConvertor(SINGLE_PRECISION? Convertors.FLOAT_CONVERTOR.getConvertor() : Convertors.DOUBLE_CONVERTOR.getConvertor());
            case TEXT:
                return new DataConvertor(Convertors.TEXT_CONVERTOR.getConvertor());
            case DATE:
                return new DataConvertor(Convertors.DATE_CONVERTOR.getConvertor());
            // Any field type without a case gets NonConvertor, which accepts every value and
            // returns it unchanged; a null fieldType throws NullPointerException at the switch.
            default:
                return new DataConvertor(Convertors.NO_CONVERTOR.getConvertor());
        }
    }

    /**
     * Adapter from the SFDataConvertor contract to the CFDataConvertor base class; it holds no
     * state besides the delegate.
     */
    private static class DataConvertor extends CFDataConvertor {

        private final SFDataConvertor convertor;

        public DataConvertor(final SFDataConvertor convertor) {
            super();
            this.convertor = convertor;
        }

        public boolean checkDataAcceptance(final Object value) {
            return convertor.checkDataAcceptance(value);
        }

        @Override
        public Object convert(final Object value) {
            return convertor.convert(value);
        }
    }
}
