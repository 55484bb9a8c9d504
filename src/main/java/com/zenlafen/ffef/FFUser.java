package com.zenlafen.ffef;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A user of the back end, stored under the clazz "FFUser". It keeps the ZenlaFen instance that
 * loaded it; that instance is never serialized.
 */
public class FFUser {
    private String guid;
    private String userName;
    private ZenlaFen ff;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonIgnore
    public void setFF(ZenlaFen ff) {
        this.ff = ff;
    }
}
