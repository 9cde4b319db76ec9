/*
 * Callback for log messages and progress updates, with or without counts.
 */
package com.beldetia.ijc.admintool.api;

public interface Observer {

    void log(String msg);
    
    void progress(String activity, int progress, int max);
    
    void progress(String activity);
 
}
