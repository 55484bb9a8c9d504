package com.zenlafen.ffef.impl;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A reference from an object to another object (type "FFO") or to a blob (type "FFB"), as found
 * in the "ffRefs" array. In JSON it is {"name", "type", "url"}; the referenced value stays local.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FFRef {
    private String name;
    private String type;
    private String url;
    private Object value;

    public FFRef(String name, String type, String url, Object value) {
        this.name = name;
        this.type = type;
        this.url = url;
        this.value = value;
    }

    @JsonCreator
    public FFRef(@JsonProperty("name") String name, @JsonProperty("type") String type, @JsonProperty("url") String url) {
        this(name, type, url, null);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @JsonIgnore
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FFRef[name=" + name + ", type=" + type + ", url=" + url + "]";
    }
}
