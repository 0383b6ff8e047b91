/*
 * Drives the test console against HC08 and checks three things: a raw command, the sample file and
 * a file-list request.
 */
package com.torravik.cubiiobleremote;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 19: the test console. */
public class TestConsoleTest extends AppTest {
    @Test
    public void sendsARawCommandASampleFileAndAFileListRequest() throws Exception {
        putFile("a.txt", new byte[]{1});
        connect();
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(console, R.id.commandEditText, "_AS=8");
        click(console, R.id.sentCommandBtn);
        idle(1000);
        // HC08 keeps the text after _AS= in .settings, so 8 ends up there.
        assertEquals("8", read(sd, ".settings"));

        click(console, R.id.sendFileBtn);
        idle(3000);
        assertEquals(270, read(sd, "testBig").length());
        assertEquals("0123456789", read(sd, "testBig").substring(0, 10));

        click(console, R.id.updatingFileBtn);
        idle(3000);
        Field names = MainActivity.class.getDeclaredField("fileNameList");
        names.setAccessible(true);
        // HC08 lists no name that starts with a dot. So .settings is left out, and only a.txt
        // reaches the private list.
        assertEquals(Arrays.asList("a.txt"), (List<?>) names.get(console));
    }
}
