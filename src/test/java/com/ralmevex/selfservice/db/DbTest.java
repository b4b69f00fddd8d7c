package com.ralmevex.selfservice.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ralmevex.selfservice.ds.DsInfoDistrict;
import com.ralmevex.selfservice.ds.DsUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Room refuses the main thread, so the calls run as the app runs them, on another thread. */
    private static <T> T off(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @After
    public void close() {
        Db.CloseDb();
    }

    @Test
    public void userStoredAsSplashStoresItIsReadBackWhole() throws Exception {
        AppDatabase db = Db.getInstance(context);
        DsUser user = new DsUser();
        user.setUserUid("uid-1");
        user.setUserId(42);
        user.setUserName("alice");
        user.setUserToken("tok");
        user.setPublicToken("pub");
        user.setVerificationCode("12345");
        user.setVerified(true);
        user.setName("Alice Tan");
        user.setPhone("0123456789");
        user.setIcno("900101015555");
        user.setEmail("alice@mail.test");

        DsUser back = off(() -> {
            for (DsUser u : db.userDao().getAllUsers()) {
                db.userDao().delete(u);
            }
            db.userDao().insert(user);
            return db.userDao().getUser();
        });

        assertEquals("uid-1", back.getUserUid());
        assertEquals(Integer.valueOf(42), back.getUserId());
        assertEquals("alice", back.getUserName());
        assertEquals("tok", back.getUserToken());
        assertEquals("pub", back.getPublicToken());
        assertEquals("12345", back.getVerificationCode());
        assertTrue(back.getVerified());
        assertEquals("Alice Tan", back.getName());
        assertEquals("0123456789", back.getPhone());
        assertEquals("900101015555", back.getIcno());
        assertEquals("alice@mail.test", back.getEmail());
        assertEquals(1, (int) off(() -> db.userDao().getAllUsers().size()));
    }

    @Test
    public void guestUserKeepsNullIdAndDistrictsReplaceByTheirId() throws Exception {
        AppDatabase db = Db.getInstance(context);
        DsUser guest = new DsUser();
        guest.setUserUid("guest");
        guest.setPublicToken("pub");
        DsUser back = off(() -> {
            db.userDao().deleteAllUsers();
            db.userDao().insert(guest);
            return db.userDao().getUser();
        });
        assertNull(back.getUserId());
        assertNull(back.getVerified());

        List<DsInfoDistrict> districts = off(() -> {
            db.infoDistrictDao().insert(new DsInfoDistrict("3", 1));
            db.infoDistrictDao().insert(new DsInfoDistrict("3", 0));
            db.infoDistrictDao().insert(new DsInfoDistrict("5", 1));
            db.infoDistrictDao().delete(new DsInfoDistrict("5", 1));
            return db.infoDistrictDao().getInfoDistricts();
        });
        assertEquals(1, districts.size());
        assertEquals("3", districts.get(0).getDistrictId());
        assertEquals(Integer.valueOf(0), districts.get(0).getIsSelected());
    }
}
