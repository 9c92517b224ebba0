/*
 * Unit tests for StringUtils: emptiness checks on any object, HTML stripping, JSON parsing that
 * falls back to empty results, escape conversions, zero padding and random value generators.
 * Person is a plain target class for toJavaObject.
 */
package com.xm.common.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringUtilsTest {
    public static class Person {
        public String name;
        public int age;
    }

    @Test
    public void emptiness() {
        // Any CharSequence of length zero counts as empty, whitespace does not, and a non-string
        // such as 0 counts as not empty.
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(new StringBuilder()));
        assertFalse(StringUtils.isEmpty(" "));
        assertFalse(StringUtils.isNotEmpty(""));
        assertTrue(StringUtils.isNotEmpty(0));
    }

    @Test
    public void replaceHtmlTagKeepsOnlyText() {
        // Tags are removed along with script and style contents, matched regardless of case. Runs
        // of whitespace collapse to one space and the ends are trimmed.
        String html = "<div class=\"a\">Hi <SCRIPT type=\"x\">alert('<b>')</SCRIPT><style>p{color:red}</style>"
                + "<b>there</b>\n\t  you</div>";
        assertEquals("Hi there you", StringUtils.replaceHtmlTag(html));
        assertEquals("", StringUtils.replaceHtmlTag(null));
    }

    @Test
    public void jsonParsesAndFallsBackToEmpty() {
        assertEquals(1, StringUtils.toJSONObject("{\"a\":1}").getIntValue("a"));
        // Unparsable input yields an empty object or array instead of an exception.
        assertTrue(StringUtils.toJSONObject("{not json").isEmpty());
        Person p = StringUtils.toJavaObject("{\"name\":\"Li\",\"age\":30}", Person.class);
        assertEquals("Li", p.name);
        assertEquals(30, p.age);
        assertEquals(2, StringUtils.toJSONArray("[1,\"b\"]").size());
        assertTrue(StringUtils.toJSONArray("[1,").isEmpty());
    }

    @Test
    public void escapes() {
        assertEquals("中文 ok", StringUtils.fromUnicode("\\u4e2d\\u6587 ok"));
        assertEquals("\\u4e2d\\u0061", StringUtils.toUnicode("中a"));
        assertEquals("中a", StringUtils.fromUnicode(StringUtils.toUnicode("中a")));
        assertEquals("AB!", StringUtils.fromAscii("\\x41\\x42!"));
        // Pads with leading zeros to the given length; longer input is returned unchanged.
        assertEquals("007", StringUtils.genNumberDigits("7", 3));
        assertEquals("12345", StringUtils.genNumberDigits("12345", 3));
        assertEquals("a_b_c", StringUtils.escapeParameterKey("a.b.c"));
    }

    @Test
    public void randomValues() {
        // 32 lowercase hex digits with no dashes.
        assertTrue(StringUtils.genUUID().matches("[0-9a-f]{32}"));
        assertTrue(StringUtils.randomNumberStringByLength(8).matches("[0-9]{8}"));
        assertTrue(StringUtils.randomStringByLength(12).matches("[a-z0-9]{12}"));
        // When a source string is given, characters are drawn only from it; an empty source and
        // length 0 give an empty string.
        assertEquals("xxx", StringUtils.randomStringByLength("x", 3));
        assertEquals("", StringUtils.randomStringByLength("", 0));
    }
}
