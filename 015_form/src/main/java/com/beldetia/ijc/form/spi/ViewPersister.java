package com.beldetia.ijc.form.spi;

import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.View;

import java.io.IOException;

import org.openide.util.Lookup;

public abstract class ViewPersister {

    /**
     * Returns whatever ViewPersister the global Lookup holds, or null when none is registered;
     * callers must handle the null case.
     */
    public static ViewPersister getDefault() {
        ViewPersister instance = Lookup.getDefault().lookup(ViewPersister.class);
        return instance;
    } 
    
    public abstract String save(Form form) throws IOException;
    
    public abstract String save(Grid grid) throws IOException;
    
    public abstract Form loadForm(String resource) throws IOException;
    
    public abstract Grid loadGrid(String resource) throws IOException;

     /**
     * Loads form / grid by resource ID.
     * 
     * @param resource the ID of the resource.
     * @return the loaded form / grid 
     * @throws IOException if loading fails
     */
    public abstract View load(String resource) throws IOException;
    
}
