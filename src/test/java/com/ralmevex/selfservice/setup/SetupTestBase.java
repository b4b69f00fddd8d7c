package com.ralmevex.selfservice.setup;

import android.content.Context;

import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsInfoDistrict;

import java.util.List;

import standin.State;

/** What the wizard, districts and profile tests read: the stand-in's rows and Room. */
abstract class SetupTestBase extends AppTestBase {

    /** The stand-in's record of this device (its public user). */
    State.PublicUser device() {
        synchronized (server.state()) {
            for (State.PublicUser p : server.state().publicUsers) {
                if (p.uid.equals(SplashActivity.mUser.getUserUid())) return p;
            }
        }
        return null;
    }

    /** The district rows in Room as "id=selected " pairs; null while the app has the database closed. */
    static String districtRows(Context context) {
        List<DsInfoDistrict> list = room(() -> Db.getInstance(context).infoDistrictDao().getInfoDistricts());
        if (list == null) return null;
        StringBuilder rows = new StringBuilder();
        for (DsInfoDistrict d : list) rows.append(d.getDistrictId()).append('=').append(d.getIsSelected()).append(' ');
        return rows.toString();
    }
}
