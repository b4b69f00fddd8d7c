package com.ralmevex.selfservice.bills;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchBillsTest {
    @Test
    public void media() throws Exception {
        BillViewerTest.MediaStoreStandIn m = Robolectric.setupContentProvider(BillViewerTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues(); v.put("_display_name", "x");
        Uri u = r.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        System.out.println("URI " + u);
        try { java.io.OutputStream o = r.openOutputStream(u); o.write(new byte[]{1,2,3}); o.close(); System.out.println("OK " + m.files.get(0).length()); }
        catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
