/*
 * Holds the source text of a Python script.
 */
package com.im.df.api.dml;

/**
 * What a Python script holds.
 */
public interface DFPythonScriptContent {

    String getScript();
}
