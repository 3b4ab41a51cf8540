/*
 * Top of the firmwareupdate document: each part element directly under the root becomes one list
 * entry, and strict = false lets the Persister skip unmapped elements and attributes.
 */
package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "firmwareupdate", strict = false)
public class XmlRoot {

    @ElementList(inline = true)
    private List<XmlPartConfig> mXmlPartConfigs;

    public XmlRoot() {
    }

    public XmlRoot(List<XmlPartConfig> xmlPartConfigs) {
        mXmlPartConfigs = xmlPartConfigs;
    }

    public List<XmlPartConfig> getXmlPartConfigs() {
        return mXmlPartConfigs;
    }
}
