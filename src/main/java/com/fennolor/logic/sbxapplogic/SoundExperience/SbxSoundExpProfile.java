/*
 * Holds one sound experience profile as plain mutable fields, each with a getter and a setter that
 * only read or write it. Nothing is checked, converted or derived, so any value given, null or a
 * negative number among them, is kept and handed back as it is. A new instance starts as a PRESET
 * in the INSTALLED state, with every int at zero, every boolean false and every String null until
 * a setter changes it. The class has no locking, so callers that share an instance between threads
 * must order the calls themselves.
 */
package com.fennolor.logic.sbxapplogic.SoundExperience;

/**
 * A sound experience profile as SbxSoundExpProfileDBHelper stores it: its names, kind, state,
 * slot, descriptions, images, creator and lighting.
 */
public class SbxSoundExpProfile {

    /** A profile that comes with the product, or one the user made. */
    public enum Type {
        PRESET,
        CUSTOM
    }

    /** Whether the profile is on the speaker, and whether it is the active one. */
    public enum State {
        INSTALLED,
        ACTIVE
    }

    private int id;
    private String name;
    private String shortName;
    /**
     * Starts as PRESET, so a profile built without a call to setType counts as one that comes with
     * the product.
     */
    private Type type = Type.PRESET;
    private int index;
    /**
     * Starts as INSTALLED; within this class only a call to setState can make the profile ACTIVE.
     */
    private State state = State.INSTALLED;
    /**
     * No range is checked, and zero is both the starting value and a value a caller may set, so
     * zero alone does not show whether a slot was ever given.
     */
    private int slot;
    private boolean editable;
    private int descriptionType;
    private int descriptionSubType;
    private String descriptionShort;
    private String descriptionLong;
    private String imageSmall;
    private String imageLarge;
    private String imageBackground;
    private String productName;
    private String creatorName;
    private String creatorProfession;
    /**
     * Held as text; the class never parses it as a number.
     */
    private String order;
    /**
     * Kept as an int with no range check; the class gives no meaning to its values.
     */
    private int enable;
    private String lighting;
    /**
     * An int like enable, starting at zero; the class does not tie it to the lighting text or to
     * ledIndex.
     */
    private int lightingIsOn;
    private int ledIndex;
    /**
     * Starts false and changes only through its setter; nothing in the class sets it when other
     * fields change.
     */
    private boolean defaultSettingsChanged;
    /**
     * The extraColumn fields start at zero and hold ints that the class itself never reads.
     */
    private int extraColumn1;
    private int extraColumn2;
    private int extraColumn3;
    private int extraColumn4;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Type getType() {
        return type;
    }

    /**
     * Accepts null as well, replacing the PRESET default, and getType then returns null.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public State getState() {
        return state;
    }

    /**
     * Accepts null as well, replacing the INSTALLED default, and getState then returns null.
     */
    public void setState(State state) {
        this.state = state;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Starts false and is not tied to the type, so a PRESET profile can be marked editable and a
     * CUSTOM one left not editable.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getDescriptionType() {
        return descriptionType;
    }

    public void setDescriptionType(int descriptionType) {
        this.descriptionType = descriptionType;
    }

    public int getDescriptionSubType() {
        return descriptionSubType;
    }

    public void setDescriptionSubType(int descriptionSubType) {
        this.descriptionSubType = descriptionSubType;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public String getDescriptionLong() {
        return descriptionLong;
    }

    public void setDescriptionLong(String descriptionLong) {
        this.descriptionLong = descriptionLong;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    public String getImageBackground() {
        return imageBackground;
    }

    public void setImageBackground(String imageBackground) {
        this.imageBackground = imageBackground;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorProfession() {
        return creatorProfession;
    }

    public void setCreatorProfession(String creatorProfession) {
        this.creatorProfession = creatorProfession;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getLighting() {
        return lighting;
    }

    public void setLighting(String lighting) {
        this.lighting = lighting;
    }

    public int getLightingIsOn() {
        return lightingIsOn;
    }

    public void setLightingIsOn(int lightingIsOn) {
        this.lightingIsOn = lightingIsOn;
    }

    public int getLedIndex() {
        return ledIndex;
    }

    public void setLedIndex(int ledIndex) {
        this.ledIndex = ledIndex;
    }

    public boolean isDefaultSettingsChanged() {
        return defaultSettingsChanged;
    }

    public void setDefaultSettingsChanged(boolean defaultSettingsChanged) {
        this.defaultSettingsChanged = defaultSettingsChanged;
    }

    public int getExtraColumn1() {
        return extraColumn1;
    }

    public void setExtraColumn1(int extraColumn1) {
        this.extraColumn1 = extraColumn1;
    }

    public int getExtraColumn2() {
        return extraColumn2;
    }

    public void setExtraColumn2(int extraColumn2) {
        this.extraColumn2 = extraColumn2;
    }

    public int getExtraColumn3() {
        return extraColumn3;
    }

    public void setExtraColumn3(int extraColumn3) {
        this.extraColumn3 = extraColumn3;
    }

    public int getExtraColumn4() {
        return extraColumn4;
    }

    public void setExtraColumn4(int extraColumn4) {
        this.extraColumn4 = extraColumn4;
    }
}
