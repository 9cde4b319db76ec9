/*
 * Contract for a chemical structure value that can give its encoded text form.
 */
package com.im.df.api.chem;

/**
 * A chemical structure value, kept in its encoded (text) form.
 */
public interface Structure {

    String getEncodedMol();
}
