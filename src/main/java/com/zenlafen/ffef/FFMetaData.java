package com.zenlafen.ffef;

import com.zenlafen.ffef.impl.FFRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * What the server keeps beside an object's own fields. It is read from the whole object node, so
 * the object's own fields are ignored. ffLocalMetaData is true only for metadata made on the
 * device for an object that the server has not seen yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FFMetaData {
    private static final String[] FIELDS = {"ffUrl", "guid", "objVersion", "createdBy", "createdAt", "ffLocalMetaData"};

    private String ffUrl;
    private String guid;
    private int objVersion;
    private String createdBy;
    private Date createdAt;
    private ArrayList<FFRef> ffRefs;
    private boolean ffLocalMetaData;

    public String getFfUrl() {
        return ffUrl;
    }

    public void setFfUrl(String ffUrl) {
        this.ffUrl = ffUrl;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(int objVersion) {
        this.objVersion = objVersion;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public ArrayList<FFRef> getFfRefs() {
        return ffRefs;
    }

    public void setFfRefs(ArrayList<FFRef> ffRefs) {
        this.ffRefs = ffRefs;
    }

    public boolean isFfLocalMetaData() {
        return ffLocalMetaData;
    }

    public void setFfLocalMetaData(boolean ffLocalMetaData) {
        this.ffLocalMetaData = ffLocalMetaData;
    }

    /**
     * Puts the metadata entries into an object's JSON map. The map's "ffRefs" stays as it is: it
     * holds the object's references as serialized, which serializeObj may still rewrite.
     */
    @SuppressWarnings("unchecked")
    public void addToJsonMap(Map jsonMap) {
        Map entries = new ObjectMapper().convertValue(this, Map.class);
        entries.remove("ffRefs");
        jsonMap.putAll(entries);
    }

    /**
     * Takes the metadata entries out of an object's JSON map, leaving its own fields, clazz and
     * ffRefs.
     */
    @SuppressWarnings("unchecked")
    public static FFMetaData removeMetaDataFromJsonMap(Map jsonMap) {
        Map<String, Object> entries = new HashMap<String, Object>();
        for (String field : FIELDS) {
            if (jsonMap.containsKey(field)) {
                entries.put(field, jsonMap.remove(field));
            }
        }
        return new ObjectMapper().convertValue(entries, FFMetaData.class);
    }

    @Override
    public String toString() {
        return "FFMetaData[ffUrl=" + ffUrl + ", guid=" + guid + ", objVersion=" + objVersion + ", createdBy=" + createdBy +
                ", createdAt=" + createdAt + ", ffRefs=" + ffRefs + ", ffLocalMetaData=" + ffLocalMetaData + "]";
    }
}
