/*
 * Reads the firmware update part table from a file, a stream or a ready list, and answers
 * questions about it by part id: file names, file types, maximum size and backup need. Lookups
 * walk the list in order and use the first part with a matching id. The id, name and file-part
 * checks reject ids 1 through 15; 0, negative ids and ids of 16 or more pass when present in the
 * table. isValidFilePart chains the id, size and file-name checks and stops at the first one that
 * fails.
 */
package com.actions.ibluz.ota.updater;

import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartSub;
import com.actions.ibluz.ota.data.xml.XmlRoot;

import fileutils.FileTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class UpdatePartConfig {

    private XmlRoot xmlRoot;

    public UpdatePartConfig(File configFile) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException,
            XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException,
            XmlPullParserException, Exception {
        // Simple XML reads the whole document into XmlRoot here; any parse or mapping error
        // propagates out of the constructor, so no instance is created.
        xmlRoot = new Persister().read(XmlRoot.class, configFile);
    }

    public UpdatePartConfig(InputStream inputStream) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException,
            XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException,
            XmlPullParserException, Exception {
        xmlRoot = new Persister().read(XmlRoot.class, inputStream);
    }

    /**
     * Wraps the given list without copying it, so later changes to that list show up in every
     * lookup.
     */
    public UpdatePartConfig(List<XmlPartConfig> xmlPartConfigs) {
        xmlRoot = new XmlRoot(xmlPartConfigs);
    }

    /**
     * Returns the first part in document order with the given id, or null when none matches.
     */
    private XmlPartConfig findPartConfigById(int id) {
        for (XmlPartConfig config : xmlRoot.getXmlPartConfigs()) {
            if (config.getId() == id) {
                return config;
            }
        }
        return null;
    }

    /**
     * Union of the file types, via FileTypes.getFileType, of every valid part's sub names; parts
     * without subs add nothing, and the HashSet drops duplicates, so the order of the result is
     * unspecified.
     */
    public List<String> getAllValidFileTypes() {
        Set<String> validFileTypes = new HashSet<>();
        for (Integer id : getValidPartIds()) {
            if (findPartConfigById(id) == null || findPartConfigById(id).getXmlPartSubs() == null) {
                continue;
            }
            for (XmlPartSub xmlPartSub : findPartConfigById(id).getXmlPartSubs()) {
                validFileTypes.add(FileTypes.getFileType(xmlPartSub.getName()));
            }
        }
        return new ArrayList<>(validFileTypes);
    }

    /**
     * Unlike the validity checks this accepts any id, including 1 through 15, and gives null for
     * an unknown id.
     */
    public String getPartDescriptionById(int id) {
        for (XmlPartConfig config : xmlRoot.getXmlPartConfigs()) {
            if (config.getId() == id) {
                return config.getDescription();
            }
        }
        return null;
    }

    /**
     * Sub names come back in document order; an unknown id or a part without subs gives an empty
     * list rather than null.
     */
    public List<String> getPartFileNames(int id) {
        List<String> nameList = new ArrayList<>();
        if (findPartConfigById(id) == null || findPartConfigById(id).getXmlPartSubs() == null) {
            return nameList;
        }
        for (XmlPartSub xmlPartSub : findPartConfigById(id).getXmlPartSubs()) {
            nameList.add(xmlPartSub.getName());
        }
        return nameList;
    }

    public int getPartMaxSize(int id) {
        // An unknown id gives 0; otherwise the size text is decoded, so a malformed value throws
        // NumberFormatException.
        return findPartConfigById(id) != null ? findPartConfigById(id).getXmlPartParam().getSize() : 0;
    }

    public boolean getPartNeedBackUp(int id) {
        // An unknown id defaults to needing a backup.
        return findPartConfigById(id) != null ? findPartConfigById(id).getXmlPartParam().needBackUp() : true;
    }

    /**
     * Per-part form of getAllValidFileTypes: distinct types in unspecified order, empty when the
     * part or its subs are missing; it does not reject ids 1 through 15 itself.
     */
    protected List<String> getPartValidFileTypes(int id) {
        Set<String> validFileTypes = new HashSet<>();
        if (findPartConfigById(id) == null || findPartConfigById(id).getXmlPartSubs() == null) {
            return new ArrayList<>(validFileTypes);
        }
        for (XmlPartSub xmlPartSub : findPartConfigById(id).getXmlPartSubs()) {
            validFileTypes.add(FileTypes.getFileType(xmlPartSub.getName()));
        }
        return new ArrayList<>(validFileTypes);
    }

    /**
     * Keeps table order; if two parts share an id, that id appears twice.
     */
    public List<Integer> getValidPartIds() {
        List<Integer> ids = new ArrayList<>();
        for (XmlPartConfig config : xmlRoot.getXmlPartConfigs()) {
            if (isValidFilePartId(config.getId())) {
                ids.add(config.getId());
            }
        }
        return ids;
    }

    public boolean isValidFilePart(int partId, int partSize, String partName) {
        // Because of the && chain, the size check runs only for an accepted id and the name check
        // only for an accepted size.
        Log.d("UpdatePartConfig", "isValidFilePart() called with: partId = [" + partId + "], size = [" + partSize + "], fileName = [" + partName + "]");
        return isValidFilePartId(partId)
                && isValidFilePartSize(partId, partSize)
                && isValidFilePartFileName(partId, partName);
    }

    public boolean isValidFilePartFileName(int partId, String partName) {
        // Ids 1 through 15 fail here before any lookup, even when the table has a part with such
        // an id.
        if (partId > 0 && partId < 16) {
            return false;
        }
        List<String> validFileTypes = getPartValidFileTypes(partId);
        Iterator iterator = validFileTypes.iterator();
        while (iterator.hasNext()) {
            // Case is ignored, so types that differ only in letter case still match.
            if (((String) iterator.next()).equalsIgnoreCase(FileTypes.getFileType(partName))) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidFilePartId(int partId) {
        if (partId > 0 && partId < 16) {
            return false;
        }

        Iterator iterator = xmlRoot.getXmlPartConfigs().iterator();
        while (iterator.hasNext()) {
            if (((XmlPartConfig) iterator.next()).getId() == partId) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidFilePartSize(int partId, int partSize) {
        // The limit is exclusive: with a configured size of 4096, a part of 4095 passes and 4096
        // fails; an unknown id fails.
        return findPartConfigById(partId) != null ? findPartConfigById(partId).getXmlPartParam().getSize() > partSize : false;
    }
}
