/*
 * Plain holder pairing a string id with a boolean bmpSet flag.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

public class DisplayMeta {
    public String id;
    public boolean bmpSet;

    public DisplayMeta(String id, boolean bmpSet) {
        this.id = id;
        this.bmpSet = bmpSet;
    }
}
