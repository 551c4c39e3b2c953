/*
 * Drives SambarCScript through StandInServer.script, one text call a line, and checks the text
 * each call returns: "object $N = ..." for a kept object, or a type and value such as "long: 1" or
 * "exception: ...". ref pulls the $N out of a result so later calls can name that object.
 */
package com.valvivan.javaeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valvivan.standin.StandInServer;

/** The script bridge, SambarCScript, driven as the server's scripts drive it. */
public class ScriptTest {

    static {
        // Loads the JNI library that the script natives go through; without it the first
        // SambarCScript call fails with UnsatisfiedLinkError.
        System.loadLibrary("sambarje");
    }

    /** The $N a result kept its object under. */
    static String ref(String result) {
        assertTrue(result, result.startsWith("object $"));
        // Offset 7 skips "object "; for "object $12 = []" the next space is at 10, giving "$12".
        return result.substring(7, result.indexOf(' ', 7));
    }

    static String call(String line) {
        return StandInServer.script(line);
    }

    @Test
    public void scriptsCreateObjectsReadPropertiesAndInvokeMethods() {
        String list = ref(call("create java.util.ArrayList"));
        assertEquals("boolean: true", call("invoke " + list + " add hello"));
        assertEquals("string: hello", call("invoke " + list + " get 0"));
        // size returns an int, which is expected as long; clear returns void, which gives "null".
        assertEquals("long: 1", call("invoke " + list + " size"));
        assertEquals("null", call("invoke " + list + " clear"));
        assertTrue(call("invoke " + list + " subList 0 0").matches("object \\$\\d+ = \\[\\]"));

        String point = ref(call("create java.awt.Point 3 4"));
        // Point.x is an int field, yet the expected answer is the double 3.0 that Point.getX
        // returns; Insets, with only its int field top, gives long.
        assertEquals("number: 3.0", call("get " + point + " x"));
        String insets = ref(call("create java.awt.Insets 1 2 3 4"));
        assertEquals("long: 1", call("get " + insets + " top"));

        String math = ref(call("create java.lang.Math"));
        assertEquals("number: 4.0", call("invoke " + math + " sqrt 16"));
        assertEquals("number: " + Math.PI, call("get " + math + " PI"));

        assertEquals("exception: java.lang.ClassNotFoundException: no.such.Class", call("create no.such.Class"));
        assertEquals("exception: nothing: Java class property not found.", call("get " + list + " nothing"));
        assertEquals("exception: java.lang.NoSuchMethodException: nothing", call("invoke " + list + " nothing"));
    }

    @Test
    public void argumentsAreConvertedToTheParameterTypes() {
        String letter = ref(call("create java.lang.Character x"));
        assertEquals("string: x", call("invoke " + letter + " toString"));
        assertEquals("long: -1", call("invoke " + letter + " compare a b"));

        String date = ref(call("create java.util.Date"));
        call("invoke " + date + " setTime 1000");
        // getTime returns a Java long, which is expected as a number, 1000.0, unlike the int
        // results above.
        assertEquals("number: 1000.0", call("invoke " + date + " getTime"));

        String flag = ref(call("create java.lang.Boolean true"));
        // 0.5 has to convert to true and 0 to false, so true || false is true; the word "false"
        // converts to false.
        assertEquals("boolean: true", call("invoke " + flag + " logicalOr 0.5 0"));
        assertEquals("boolean: false", call("invoke " + flag + " logicalOr false 0"));

        String number = ref(call("create java.lang.Float 2.5"));
        assertEquals("long: -1", call("invoke " + number + " compare 1.5 2"));

        String math = ref(call("create java.lang.Math"));
        // 1e2 matches neither number pattern in StandInServer.argument, so it arrives as bytes and
        // must be parsed to 100.0.
        assertEquals("number: 10.0", call("invoke " + math + " sqrt 1e2"));
    }

    static class Hidden {
    }

    /**
     * The timeout makes a superclass search that never ends fail the test instead of hanging the
     * run.
     */
    @Test(timeout = 10000)
    public void classOfANonPublicClassIsSearchedThroughItsPublicSuperclass() {
        String hidden = ref(call("create com.valvivan.javaeng.ScriptTest$Hidden"));
        assertEquals("exception: x: Java class property not found.", call("get " + hidden + " x"));
        assertTrue(call("invoke " + hidden + " hashCode").startsWith("long: "));
    }

    @Test
    public void methodIsChosenByArgumentCountAndScore() {
        // setLocation(int, int) scores a Number for each int, setLocation(double, double) none
        String point = ref(call("create java.awt.Point"));
        assertEquals("null", call("invoke " + point + " setLocation 3.7 4.2"));
        // Point.setLocation(double, double) would round 3.7 to 4, so 3.0 shows that the int
        // overload was taken and 3.7 was cut to 3.
        assertEquals("number: 3.0", call("get " + point + " x"));
        // a single candidate of the count is taken unchecked
        assertEquals("exception: java.lang.IllegalArgumentException: argument type mismatch",
                call("invoke " + point + " translate x y"));
    }
}
