/*
 * Options object that creates a view with a fresh GUID under the parent data tree, registers it
 * through MView.createView and gives it the configured item name.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class MViewNTO extends MNewTypeOptions<DFView, DFDataTree> implements DFNewTypeWellKnownOptions.NewView {
    @Override
    public DFView createItem() {
        MView view = MView.createView(getParent(), Utils.createGuid());
        view.setName(getNewDFItemName());
        return view;
    }
}
