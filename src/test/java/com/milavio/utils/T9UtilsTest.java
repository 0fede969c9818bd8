package com.milavio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class T9UtilsTest {

    @Test
    public void namesBecomeTheirDialpadDigitsInEachLanguage() {
        assertEquals("326 54", T9Utils.getT9Name("Dan Li"));
        assertEquals("7363", T9Utils.getT9Name("René"));
        assertEquals("5432", T9Utils.getT9Name("Олег"));
        assertEquals("24", T9Utils.getT9Name("דן"));
    }
}
