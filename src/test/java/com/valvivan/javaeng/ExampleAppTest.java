package com.valvivan.javaeng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvivan.standin.StandInServer;

/** JSP pages, the bar-chart tag, the page-timer filter and uploads, in the example web app. */
public class ExampleAppTest {

    static File tmp;
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        tmp = Files.createTempDirectory("scratch").toFile();
        Properties settings = new Properties();
        settings.setProperty("tmpPath", tmp.getPath());
        server = Fixture.start(new File("example"), settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static String bar(String page) {
        int at = page.indexOf("<div style=\"width: ");
        return at < 0 ? "none" : page.substring(at + 19, page.indexOf(" top:", at));
    }

    @Test
    public void jspPageIsCompiledOnceAndServed() throws Exception {
        String page = Fixture.get(server, "/barchart.jsp?percent=50");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("100; height: 12; background-color: #009900;", bar(page));
        File[] compiled = tmp.listFiles((dir, name) -> name.startsWith("barchart") && name.endsWith(".class"));
        assertEquals(1, compiled.length);
        long made = compiled[0].lastModified();
        Thread.sleep(1000);
        page = Fixture.get(server, "/barchart.jsp?percent=25");
        assertEquals("50; height: 12; background-color: #009900;", bar(page));
        assertEquals(made, compiled[0].lastModified());
    }

    @Test
    public void barChartColourBandsAndErrors() throws Exception {
        assertEquals("179; height: 12; background-color: #009900;", bar(Fixture.get(server, "/barchart.jsp?percent=89.9")));
        assertEquals("180; height: 12; background-color: #EFEF00;", bar(Fixture.get(server, "/barchart.jsp?percent=90")));
        assertEquals("180; height: 12; background-color: #EFEF00;", bar(Fixture.get(server, "/barchart.jsp?max=50&current=45")));
        assertEquals("200; height: 12; background-color: #FF0000;", bar(Fixture.get(server, "/barchart.jsp?percent=100")));
        assertEquals("none", bar(Fixture.get(server, "/barchart.jsp?percent=0")));

        String page = Fixture.get(server, "/barchart.jsp");
        assertTrue(page, page.startsWith("HTTP/1.1 500 "));
        assertTrue(page.contains("Specify either max and current or percent"));
        page = Fixture.get(server, "/barchart.jsp?max=0&current=3");
        assertTrue(page, page.startsWith("HTTP/1.1 500 "));
        assertTrue(page.contains("max must be greater than zero"));
    }

    @Test
    public void pageTimerCommentFollowsThePage() throws Exception {
        String page = Fixture.get(server, "/barchart.jsp?percent=10");
        assertTrue(page, page.matches("(?s).*</body></html>\n<!-- Request took \\d+ms -->\n"));
    }

    static final String BOUNDARY = "----formpart";

    static String part(String disposition, String type, String content) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n" + content + "\r\n";
    }

    @Test
    public void uploadGivesFieldsAndSavesTheChosenFile() throws Exception {
        String data = "line one\r\n\u0000\u00ff--" + BOUNDARY + "x\r\n";
        String body = part("name=\"title\"", null, "Hello")
                + part("name=\"note\"", null, "")
                + part("name=\"first\"; filename=\"C:\\docs\\data.bin\"", "application/x-test", data)
                + part("name=\"second\"; filename=\"\"", "application/octet-stream", "")
                + "--" + BOUNDARY + "--\r\n";
        String page = Fixture.post(server, "/upload.jsp", "multipart/form-data; boundary=" + BOUNDARY, body);
        assertTrue(page, page.contains("field title: Hello<br>"));
        assertTrue(page.contains("field note: null<br>"));
        File saved = new File(tmp, "data.bin");
        assertTrue(page.contains("file data.bin (application/x-test, " + data.length() + " bytes) saved as " + saved.getPath()));
        assertEquals(1, page.split("saved as").length - 1);
        assertArrayEquals(data.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(saved.toPath()));

        // a line whose CR is the last byte of the reader's 4 KB buffer, and its LF the first of the next fill
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"long\"; filename=\"long.txt\"\r\n\r\n";
        String content = "y".repeat(4095 - head.length()) + "\r\nz";
        Fixture.post(server, "/upload.jsp", "multipart/form-data; boundary=" + BOUNDARY, head + content + "\r\n--" + BOUNDARY + "--\r\n");
        assertEquals(content, Files.readString(new File(tmp, "long.txt").toPath(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void uploadRefusesWrongRequests() throws Exception {
        String page = Fixture.post(server, "/upload.jsp", "application/x-www-form-urlencoded", "a=b");
        assertTrue(page, page.contains("Content type is not multipart/form-data"));
        page = Fixture.post(server, "/upload.jsp", "multipart/form-data", "a=b");
        assertTrue(page, page.contains("Separation boundary was not specified"));
        page = Fixture.post(server, "/upload.jsp", "multipart/form-data; boundary=x", "x".repeat(1024 * 1024 + 1));
        assertTrue(page, page.contains("Content length of 1048577 exceeds 1048576 bytes"));
    }
}
