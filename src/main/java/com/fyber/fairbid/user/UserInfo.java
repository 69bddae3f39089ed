package com.fyber.fairbid.user;

import java.util.Calendar;
import java.util.Date;

/**
 * What the app told the SDK about its user. Unset values are null.
 */
public final class UserInfo {

    public static volatile Date birthdate;
    public static volatile Gender gender;
    public static volatile String userId;

    private UserInfo() {
    }

    /**
     * Full years since the birthdate (negative for a future date), or null when unknown.
     */
    public static Integer getAgeFromBirthdate() {
        // Reads the volatile field once, so a concurrent change can't make it null between the
        // check and its use.
        Date date = birthdate;
        if (date == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // Takes a year off while this year's birthday is still ahead. For example, born on the
        // 15th of June and checked on the 14th of June 24 years later gives 23.
        if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static Gender getGender() {
        return gender;
    }

    public static String getRawUserId() {
        return userId;
    }
}
