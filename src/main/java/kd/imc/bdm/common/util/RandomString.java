/*
 * Builds random strings of digits, letters or both, drawing each character from a shared
 * SecureRandom.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
public final class RandomString {

    private static final String NUMBERS = "0123456789";
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomString() {
    }

    /**
     * 指定长度的随机串
     *
     * @param number 是否用数字
     * @param letter 是否用字母；两者都不用时按数字加字母
     */
    public static String nextString(int length, boolean number, boolean letter) {
        String chars;
        // When only one flag is true, that character set is used alone; both true or both false
        // use digits plus letters, 62 characters in all.
        if (number && !letter) {
            chars = NUMBERS;
        } else if (letter && !number) {
            chars = LETTERS;
        } else {
            chars = NUMBERS + LETTERS;
        }
        // A length of zero gives an empty string; a negative length makes the StringBuilder
        // constructor throw.
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return result.toString();
    }

    /**
     * 指定长度的随机串（数字加字母）
     */
    public static String getRandom(int length) {
        return nextString(length, true, true);
    }
}
