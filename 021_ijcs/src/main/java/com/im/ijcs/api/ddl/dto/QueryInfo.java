/*
 * A saved query custom item that only adds a getPayload accessor over the stored data, and is
 * built through an anonymous subclass of the shared builder.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A saved query of a data tree; its payload is the query XML with an {@code <expression>} root.
 */
public class QueryInfo extends UserItemInfo {

    private QueryInfo(Builder<?> b) {
        super(b);
    }

    public static Builder<QueryInfo> builder() {
        return new Builder<QueryInfo>() {
            @Override
            public QueryInfo build() {
                return new QueryInfo(this);
            }
        };
    }

    public String getPayload() {
        return getData();
    }
}
