package com.milavio.utils;

import java.text.Normalizer;
import java.util.HashMap;

/**
 * Dialpad letters per language (index = key digit) and the T9 digits of a name.
 */
public class T9Utils {

    private static HashMap<Character, Character> keyOfLetter;

    public static String[] createEnglishT9() {
        return new String[]{"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    }

    public static String[] createHebrewT9() {
        return new String[]{"", "", "דהו", "אבג", "מםנן", "יכךל", "זחט", "רשת", "צץק", "סעפף"};
    }

    public static String[] createRussianT9() {
        return new String[]{"", "", "абвг", "деёжз", "ийкл", "мноп", "рсту", "фхцч", "шщъы", "ьэюя"};
    }

    public static String[] createTurkishT9() {
        return new String[]{"", "", "abcç", "def", "gğhıi", "jkl", "mnoö", "pqrsş", "tuüv", "wxyz"};
    }

    public static String[] createGreekT9() {
        return new String[]{"", "", "αβγ", "δεζ", "ηθι", "κλμ", "νξο", "πρσς", "τυφ", "χψω"};
    }

    private static synchronized HashMap<Character, Character> getKeys() {
        if (keyOfLetter == null) {
            keyOfLetter = new HashMap<>();
            String[][] all = {createEnglishT9(), createHebrewT9(), createRussianT9(), createTurkishT9(), createGreekT9()};
            for (String[] keys : all)
                for (int digit = 0; digit < keys.length; digit++)
                    for (char c : keys[digit].toCharArray()) keyOfLetter.put(c, (char) ('0' + digit));
        }
        return keyOfLetter;
    }

    /**
     * Each letter of any supported language becomes its key digit; accents are dropped first
     * (é gives 3). Other characters, spaces and digits included, stay, so the result has the
     * name's length and its indexes match the name's. "Dan Li" gives "326 54".
     */
    public static String getT9Name(String name) {
        if (name == null) return null;
        HashMap<Character, Character> keys = getKeys();
        StringBuilder t9 = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = Character.toLowerCase(name.charAt(i));
            Character digit = keys.get(c);
            if (digit == null) digit = keys.get(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
            t9.append(digit != null ? digit : c);
        }
        return t9.toString();
    }
}
