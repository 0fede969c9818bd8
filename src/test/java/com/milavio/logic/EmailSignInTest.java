package com.milavio.logic;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;


import com.milavio.TestServer;
import com.milavio.data.SimplerError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    @org.junit.After public void stopKoin() { org.koin.core.context.GlobalContext.INSTANCE.stopKoin(); }

    @Test
    public void wrongPasswordGivesTheErrorAndTheRightOneSignsIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The signed-in user is kept in a file on external storage, absent by default here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.call("PUT", "/user/register", "{\"username\":\"ann@mail.test\",\"password\":\"secret1\",\"registration_type\":0}");

        SimplerError error = LoginLogic.getInstance().signInUser(context, 0, "ann@mail.test", "wrong", null);
        assertEquals(1003, error.getErrorCode());
        assertFalse(error.getUserMessage(context).isEmpty());

        assertNull(LoginLogic.getInstance().signInUser(context, 0, "ann@mail.test", "secret1", null));
        assertEquals("ann@mail.test", UserManager.Companion.getInstance().getUser().getEmail());
        assertTrue(UserManager.Companion.getInstance().hasToken());
    }
}
