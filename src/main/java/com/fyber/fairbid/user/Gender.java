package com.fyber.fairbid.user;

/**
 * User gender; {@link #code} is what requests send.
 */
public enum Gender {
    MALE("m"),
    FEMALE("f"),
    /**
     * UNKNOWN is an explicit value, distinct from the null that UserInfo holds when gender is
     * unset.
     */
    UNKNOWN("u");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
