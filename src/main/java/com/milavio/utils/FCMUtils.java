/*
 * Builds a random string from a 64-symbol alphabet and inserts a colon before the twelfth symbol,
 * so a length of 20 gives 21 characters.
 */
package com.milavio.utils;

import java.util.Random;

public class FCMUtils {

    public static String fakedTokenGenerator(int length){

        StringBuilder key = new StringBuilder();
        String string = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        for (int i = 0; i < length; i++) {
            // 64 equals the alphabet's size, so every index drawn is valid.
            int num = new Random().nextInt(64);

            if (i == 11) {
                key.append(":");
            }

            key.append(string.charAt(num));
        }

        return key.toString();
    }
}
