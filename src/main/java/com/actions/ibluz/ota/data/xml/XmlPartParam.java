/*
 * Holds a part's param attributes: needbackup, where only the value 1 means true, and size, kept
 * as text and decoded on every read, so "0x100" gives 256.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class XmlPartParam {

    @Attribute(name = "needbackup")
    private int needBackUp;

    @Attribute(name = "size")
    private String size;

    public XmlPartParam() {
    }

    public XmlPartParam(int needBackUp, String size) {
        this.needBackUp = needBackUp;
        this.size = size;
    }

    public int getSize() {
        return Integer.decode(size);
    }

    public boolean needBackUp() {
        return this.needBackUp == 1 ? true : false;
    }
}
