package com.zenlafen.ffef;

/**
 * The device's notification id, stored under the clazz "FFNotificationID".
 */
public class FFNotificationID {
    private String idType;
    private String idValue;

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdValue() {
        return idValue;
    }

    public void setIdValue(String idValue) {
        this.idValue = idValue;
    }
}
