/*
 * A view custom item whose layout XML getConfig returns unparsed; grids and forms are told apart
 * by the implementation type getter inherited from the base class.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A view (form or grid) custom item of a data tree; its config is the view's layout XML, and its
 * implementation type tells grids from forms.
 */
public class ViewConfigInfo extends UserItemInfo {

    private ViewConfigInfo(Builder<?> b) {
        super(b);
    }

    public static Builder<ViewConfigInfo> builder() {
        return new Builder<ViewConfigInfo>() {
            @Override
            public ViewConfigInfo build() {
                return new ViewConfigInfo(this);
            }
        };
    }

    public String getConfig() {
        return getData();
    }
}
