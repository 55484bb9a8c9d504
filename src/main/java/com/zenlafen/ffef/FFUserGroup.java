package com.zenlafen.ffef;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A group of users, stored under the clazz "FFUserGroup". It keeps the ZenlaFen instance that
 * loaded it; that instance is never serialized.
 */
public class FFUserGroup {
    private String groupName;
    private ZenlaFen ff;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @JsonIgnore
    public void setFF(ZenlaFen ff) {
        this.ff = ff;
    }
}
