package com.milavio.enrichment;

import static com.milavio.ui.MergeScreenTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.TestServer;
import com.milavio.TestUser;
import com.milavio.enrichment.description.EnrichmentDescriptionFragment;
import com.milavio.enrichment.description.contract.EnrichDescriptionDialogState;
import com.milavio.enrichment.description.contract.EnrichmentDescriptionEvent;
import com.milavio.enrichment.flow.EnrichmentFlowActivity;
import com.milavio.enrichment.process.EnrichProcessViewModel;
import com.milavio.enrichment.process.EnrichmentProcessFragment;
import com.milavio.enrichment.process.contract.EnrichDialogState;
import com.milavio.enrichment.process.contract.EnrichProcessEvent;
import com.milavio.enrichment.process.contract.EnrichScreenState;
import com.milavio.logic.BackupLogic;
import com.milavio.ui.activities.EnrichDescriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Enrichment from the description screen through the flow, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private TestContacts contacts;
    private long ann, bob;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true); // else the progress bar's endless animation keeps the looper busy for ever
        contacts = TestContacts.install();
        TestServer.start();
        TestUser.login();
        // the server learns Ann's company from a backup; on this device she has none
        ann = contacts.add("Ann Enrich", "+15557770101", null);
        bob = contacts.add("Bob Enrich", "+15557770202", null);
        setCompany(ann, "Acme");
        BackupLogic logic = BackupLogic.getInstance();
        assertTrue(logic.uploadBackup(c, logic.backupAllContacts(c, 0, null), null, false));
        setCompany(ann, null);
    }

    @After
    public void tearDown() {
        GlobalContext.INSTANCE.stopKoin();
    }

    private void setCompany(long id, String company) {
        c.getContentResolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[]{"" + id, Organization.CONTENT_ITEM_TYPE});
        if (company == null) return;
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        v.put(Organization.COMPANY, company);
        c.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    private EnrichProcessViewModel resultsShown(EnrichmentFlowActivity flow) throws Exception {
        EnrichProcessViewModel vm = ((EnrichmentProcessFragment) flow.getSupportFragmentManager().findFragmentById(R.id.enrichment_flow_container)).getViewModel();
        until(() -> vm.getViewState().getScreenState() instanceof EnrichScreenState.Details);
        return vm;
    }

    @Test
    public void enrichingFillsTheMissingCompanyOfAMatchAndLeavesOthers() throws Exception {
        EnrichmentFlowActivity flow = Robolectric.buildActivity(EnrichmentFlowActivity.class).setup().get();
        EnrichProcessViewModel vm = resultsShown(flow);
        assertEquals(1, ((EnrichScreenState.Details) vm.getViewState().getScreenState()).getResult().size());
        vm.obtainEvent(EnrichProcessEvent.OnEnrichContactsClick.INSTANCE);
        until(() -> vm.getViewState().getDialogState() instanceof EnrichDialogState.Summary);
        assertEquals("Acme", contacts.values(ann, Organization.CONTENT_ITEM_TYPE));
        assertNull(contacts.values(bob, Organization.CONTENT_ITEM_TYPE));
    }

    @Test
    public void stoppingOnTheResultsKeepsWhatWasSaved() throws Exception {
        setCompany(ann, "Old Co");
        EnrichmentFlowActivity flow = Robolectric.buildActivity(EnrichmentFlowActivity.class).setup().get();
        EnrichProcessViewModel vm = resultsShown(flow);
        // closing the stop question keeps the list as the user left it
        vm.obtainEvent(new EnrichProcessEvent.OnCheckChanged(0, false));
        flow.getOnBackPressedDispatcher().onBackPressed();
        vm.obtainEvent(EnrichProcessEvent.DismissDialog.INSTANCE);
        assertSame(EnrichDialogState.None.INSTANCE, vm.getViewState().getDialogState());
        assertFalse(((EnrichScreenState.Details) vm.getViewState().getScreenState()).isButtonEnabled());
        flow.getOnBackPressedDispatcher().onBackPressed();
        assertSame(EnrichDialogState.AbortConfirmation.INSTANCE, vm.getViewState().getDialogState());
        vm.obtainEvent(EnrichProcessEvent.AcceptDialog.INSTANCE);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(flow.isFinishing());
        assertEquals("Old Co", contacts.values(ann, Organization.CONTENT_ITEM_TYPE));
    }

    @Test
    public void decliningTheOptInEndsWithoutOpeningTheFlow() {
        EnrichDescriptionActivity screen = Robolectric.buildActivity(EnrichDescriptionActivity.class).setup().get();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        var vm = ((EnrichmentDescriptionFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getViewModel();
        vm.obtainEvent(EnrichmentDescriptionEvent.OnSearchClick.INSTANCE);
        assertSame(EnrichDescriptionDialogState.ShowOptIn.INSTANCE, vm.getViewState().getDialogState());
        vm.obtainEvent(EnrichmentDescriptionEvent.OnDeclineTermsClick.INSTANCE);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertSame(EnrichDescriptionDialogState.None.INSTANCE, vm.getViewState().getDialogState());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
