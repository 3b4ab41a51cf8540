/*
 * Maps a sub element, whose name attribute is one file name belonging to the enclosing part.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "sub")
public class XmlPartSub {

    @Attribute(name = "name")
    private String name;

    public XmlPartSub() {
    }

    public XmlPartSub(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
