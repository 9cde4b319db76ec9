/*
 * A script custom item whose stored data getConfig returns as text in the ScriptXml form; the text
 * is not parsed here.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A script custom item of a schema or data tree; its config is the {@link ScriptXml} text.
 */
public class ScriptInfo extends UserItemInfo {

    private ScriptInfo(Builder<?> b) {
        super(b);
    }

    public static Builder<ScriptInfo> builder() {
        return new Builder<ScriptInfo>() {
            @Override
            public ScriptInfo build() {
                return new ScriptInfo(this);
            }
        };
    }

    public String getConfig() {
        return getData();
    }
}
