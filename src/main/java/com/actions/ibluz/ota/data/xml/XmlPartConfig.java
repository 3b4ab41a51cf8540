/*
 * Maps one part element of the firmware update XML for Simple XML: its desc and id attributes, a
 * param child and sub children listed inline, directly under part with no wrapper element. The
 * empty constructor serves the Persister, which fills the annotated fields; the other constructor
 * builds a part in code.
 */
package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "part")
public class XmlPartConfig {

    @Attribute(name = "desc")
    private String mDescription;

    @Attribute(name = "id")
    private int mId;

    @Element(name = "param")
    private XmlPartParam mXmlPartParam;

    @ElementList(inline = true)
    private List<XmlPartSub> mXmlPartSubs;

    public XmlPartConfig() {
    }

    public XmlPartConfig(String description, int id, XmlPartParam xmlPartParam, List<XmlPartSub> xmlPartSubs) {
        mDescription = description;
        mId = id;
        mXmlPartParam = xmlPartParam;
        mXmlPartSubs = xmlPartSubs;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getId() {
        return mId;
    }

    public XmlPartParam getXmlPartParam() {
        return mXmlPartParam;
    }

    public List<XmlPartSub> getXmlPartSubs() {
        return mXmlPartSubs;
    }

}
