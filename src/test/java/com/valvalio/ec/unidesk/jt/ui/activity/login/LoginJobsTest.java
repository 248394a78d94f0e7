package com.valvalio.ec.unidesk.jt.ui.activity.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Login jobs, from the launcher against the stand-in back end. */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @Test
    public void staffIdAndPasswordOpenTheDesk() throws Exception {
        Intent desk = TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        assertEquals(UniDeskActivity2New.class.getName(), desk.getComponent().getClassName());
    }
}
