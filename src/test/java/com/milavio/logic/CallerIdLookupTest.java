package com.milavio.logic;

import static com.milavio.ui.MergeScreenTest.until;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import com.milavio.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CallerIdLookupTest {

    @Test
    public void lookupNamesAHeldNumberAndNoneForAnUnknownOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // FilesUtils keeps the signed-in user there
        TestServer.call("PUT", "/user/register", "{\"username\":\"noa@mail.test\",\"password\":\"p2\",\"registration_type\":0,"
                + "\"phone_number\":\"+972549998877\",\"full_name\":\"Noa Bar\"}");
        assertNull(LoginLogic.getInstance().signInUser(context, 0, "noa@mail.test", "p2", null));

        CallerIdLogic logic = CallerIdLogic.getInstance();
        AtomicBoolean done = new AtomicBoolean();
        logic.runCallerIdOnNumbers(context, new ArrayList<>(Arrays.asList("+972549998877", "+15550001111")),
                CallerIdLogic.REQUEST_CONTEXT_CALL_LOG, () -> done.set(true));
        until(done::get);
        assertEquals("Noa Bar", logic.getCallerNameFromCache("+972549998877"));
        assertNull(logic.getCallerNameFromCache("+15550001111"));
        // the miss is cached too, so it is not asked again until it expires
        assertNotNull(logic.getCallerFromCache("+15550001111", System.currentTimeMillis()));
    }
}
