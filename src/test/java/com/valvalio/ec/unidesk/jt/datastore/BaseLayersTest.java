/*
 * Checks the app's lower layers without any screen: the region hierarchy in the local database,
 * account rows per staff, a Des3 round trip, and how ApiClient reports gateway errors to a
 * Handler. The gateway test talks to the shared backend and temporarily repoints the configured
 * desktop URL. It restores that URL in finally, so later tests in the same JVM see the original.
 */
package com.valvalio.ec.unidesk.jt.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.CommonRegion;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The rules of the base layers: region table, local accounts, Des3, the gateway envelope's failure paths. */
@RunWith(AppTestRunner.class)
public class BaseLayersTest {

    @Test
    public void regionTableHoldsProvincesWithTheirCities() {
        // 8100000 is used as the parent id whose children are the provinces; at least one must
        // exist.
        List<CommonRegion> provinces = DBManager.getInstance().queryRegionByUpRegionId(8100000L);
        assertFalse(provinces.isEmpty());
        for (CommonRegion p : provinces) {
            List<CommonRegion> cities = DBManager.getInstance().queryRegionByUpRegionId(p.commonRegionId);
            assertFalse(p.regionName, cities.isEmpty());
            // Looking the first city up again by its own id must give back a row whose parent is
            // the province, so the two query methods agree on the hierarchy.
            CommonRegion city = DBManager.getInstance().queryRegionByRegionId(cities.get(0).commonRegionId);
            assertEquals(p.commonRegionId, city.upRegionId);
        }
        // An id with no row yields null rather than an exception.
        assertNull(DBManager.getInstance().queryRegionByRegionId(1L));
    }

    @Test
    public void accountsAreKeptPerStaffAndSystem() {
        DBManager db = DBManager.getInstance();
        SysAcctInfo oa = new SysAcctInfo("OA", 1004, true, 0, "js0001");
        oa.acctName = "zhang";
        // Save inserts and modify updates that same row, so the name read back below is the
        // modified one and the list for js0001 holds two rows, not three.
        db.saveSysAcctConfig(oa);
        oa.acctName = "zhang2";
        db.modifySysAcctConfig(oa);
        SysAcctInfo app = new SysAcctInfo("app://shop", "手机开店", 1003, true, 0, "js0001", "BIND_SHOP", "", "1003.png");
        db.saveSysAcctConfig(app);

        assertEquals("zhang2", db.qryAcctBySysId(1004, "js0001").acctName);
        assertEquals(2, db.obtainConfigList("js0001").size());
        assertEquals(1003, db.qryAcctBySysUri("app://shop", "js0001").sysId);
        // The same system id under another staff finds nothing, and that staff's list is empty:
        // rows are keyed by staff as well as by system.
        assertNull(db.qryAcctBySysId(1004, "js0002"));
        assertTrue(db.obtainConfigList("js0002").isEmpty());
    }

    @Test
    public void des3GoesBothWays() throws Exception {
        String plain = "{\"staffId\":\"js0001\",\"areaCode\":\"8320100\",\"name\":\"张三\"}";
        String enc = Des3Util.encode(plain);
        assertNotEquals(plain, enc);
        // The encoded form must be a single line.
        assertFalse(enc.contains("\n"));
        assertEquals(plain, Des3Util.decode(enc));
    }

    @Test
    public void gatewayFailuresReachTheHandlerWithTheirMessage() throws Exception {
        TestSupport.server();
        List<Message> got = new ArrayList<>();
        // Each message is copied with Message.obtain because the looper recycles the original once
        // handleMessage returns.
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
        // an action the gateway doesn't know: its result code reaches the handler in arg1
        ApiClient.simpleGetNum(h, 77, "no-token", "", 5L, "NO_SUCH_SERVICE");
        // Replies come back from a worker thread, so the main looper must be pumped until the list
        // fills.
        TestSupport.idleUntil("the refusal", () -> !got.isEmpty());
        assertEquals(77, got.get(0).what);
        assertEquals(9, got.get(0).arg1);
        // Both the request's own what and its instId come back unchanged, so a screen can match
        // the refusal to the tile that asked.
        assertEquals(5L, got.get(0).getData().getLong("instId"));

        // nothing listening: the network failure message
        String gateway = Constants.getInstance().desktopUrl;
        Constants.getInstance().desktopUrl = "http://127.0.0.1:9/desk/gateway";
        try {
            got.clear();
            ApiClient.simpleGetNum(h, 78, "no-token", "", 6L, "ANY");
            TestSupport.idleUntil("the network failure", () -> !got.isEmpty());
            // On a network failure the message takes another form: what is 0, the request's what
            // moves into arg1, and errorMsg is non-empty.
            assertEquals(0, got.get(0).what);
            assertEquals(78, got.get(0).arg1);
            assertEquals(6L, got.get(0).getData().getLong("instId"));
            assertFalse(got.get(0).getData().getString("errorMsg").isEmpty());
        } finally {
            // Constants is a shared singleton; restoring the URL in finally keeps a failed
            // assertion from leaving every later test pointed at the dead address.
            Constants.getInstance().desktopUrl = gateway;
        }
    }
}
