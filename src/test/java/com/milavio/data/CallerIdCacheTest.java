package com.milavio.data;

import static org.junit.Assert.*;

import com.milavio.application.DBMigration;
import com.milavio.data.features.caller_id.CallerIdDAO;
import com.milavio.data.features.caller_id.models.CallerEntity;
import com.milavio.domain.features.caller_id.models.Caller;
import com.milavio.domain.features.preferences.PreferencesInteractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class CallerIdCacheTest {
    private final CallerIdDAO dao = KoinJavaComponent.get(CallerIdDAO.class);

    @Test
    public void daoInsertsReplacesReadsAndDeletes() {
        CallerEntity first = new CallerEntity("+1555", "Ann", false, true, 1L), replaced = new CallerEntity("+1555", null, true, false, 3L);
        dao.insertCaller(first);
        dao.insertCaller(replaced);
        assertEquals(replaced, dao.getCallerByPhone("+1555"));
        assertTrue(dao.getAllCallers().contains(replaced));
        assertFalse(dao.getAllCallers().contains(first));
        dao.deleteCaller(replaced);
        assertNull(dao.getCallerByPhone("+1555"));
    }

    @Test
    public void migrationMovesPaperValuesOnce() {
        PreferencesInteractor prefs = KoinJavaComponent.get(PreferencesInteractor.class);
        HashMap<String, Caller> old = new HashMap<>();
        old.put("+1777", new Caller("+1777", "Bob", true, true, 5L));
        Paper.book().write("cache_caller_id_map", old);
        Paper.book().write("pref_opt_in", false);
        prefs.setDBMigrated(false);

        new DBMigration().runMigration();
        assertEquals(new CallerEntity("+1777", "Bob", true, true, 5L), dao.getCallerByPhone("+1777"));
        assertFalse(prefs.isLsmOptIn());
        assertFalse(Paper.book().contains("cache_caller_id_map") || Paper.book().contains("pref_opt_in"));
        assertTrue(prefs.isDBMigrated());

        dao.deleteCaller(dao.getCallerByPhone("+1777"));
        Paper.book().write("cache_caller_id_map", old);
        new DBMigration().runMigration();
        assertNull(dao.getCallerByPhone("+1777"));
        assertTrue(Paper.book().contains("cache_caller_id_map"));
        // the app's logic singletons outlive a test: leave the opt-in and Paper as a new user has them
        prefs.setLsmOptIn(true);
        Paper.book().delete("cache_caller_id_map");
    }
}
