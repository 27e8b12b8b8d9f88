package com.mibevex.pocketlibrary;

import android.database.Cursor;
import com.mibevex.pocketlibrary.database.BookDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScratchWalTest {
    @Test
    public void t() {
        org.robolectric.shadows.ShadowSQLiteConnection.setDefaultJournalMode("WAL");
        android.content.Context c = RuntimeEnvironment.getApplication();
        Cursor k = BookDatabase.getInstance(c).getWritableDatabase().rawQuery("PRAGMA journal_mode", null);
        k.moveToFirst();
        System.out.println("DBG mode=" + k.getString(0) + " wal=" + BookDatabase.getInstance(c).getWritableDatabase().isWriteAheadLoggingEnabled());
        BookDatabase.getInstance(c).getWritableDatabase().execSQL("INSERT INTO books (BookTitle) VALUES ('x')");
        File dir = c.getDatabasePath("pocketlibrary.db").getParentFile();
        for (String f : dir.list()) System.out.println("DBG file " + f + " " + new File(dir, f).length());
    }
}
