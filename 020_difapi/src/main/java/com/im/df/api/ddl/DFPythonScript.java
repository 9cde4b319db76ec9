/*
 * User item holding a Python script tied to one data tree.
 */
package com.im.df.api.ddl;

/**
 * A Python script stored for a data tree.
 */
public interface DFPythonScript extends DFUserItem {

    DFDataTree getDataTree();
}
