package com.ixdaren.mobileehr.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.communications.ChatSyncService;
import com.ixdaren.mobileehr.components.DocumentsAdapter;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * The Documents tab: the client's documents in a grid, each opening in EditPDFActivity. When the
 * client lacks the practice's standard documents, they are created in the background once per
 * session; MainActivity reloads the page when that completes.
 */
public class DocumentsTabFragment extends TabFragmentBase {

    private static final String StaticTAG = LogUtil.makeTag(DocumentsTabFragment.class);
    /**
     * TAG is per instance (it uses the runtime class); StaticTAG serves the static factory.
     */
    private final String TAG = LogUtil.makeTag(getClass());

    private RecyclerView _documentsGrid;
    private DocumentsAdapter _documentsAdapter;

    public static DocumentsTabFragment newInstance(String section, String tabName) {
        LogUtil.logInformation(MWLogSubType.Activity, StaticTAG, "newInstance()");
        DocumentsTabFragment fragment = new DocumentsTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Argument.SECTION_NAME, section);
        bundle.putString(Argument.TAB_NAME, tabName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView()");

        try {
            if (!initTabFragment())
                return null;

            _documentsGrid = createDocumentsGrid();
            _tabViewGroup.addView(_documentsGrid);

            // The adapter reads the grid's layout manager, so the manager is set first.
            _documentsAdapter = new DocumentsAdapter(getContext(), _documentsGrid);
            _documentsGrid.setAdapter(_documentsAdapter);
            LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "onCreateView(): " + _documentsAdapter.getItemCount() + " grid items");

            initNextStepButton(false);

            _ignoreRequiredFields = false;
        } catch (Exception e) {
            _errorHandler.handleError("Error creating tab content for tab " + _tabName, e, TAG, "onCreateView()");
            return null;
        }

        return _tabViewGroup;
    }

    private RecyclerView createDocumentsGrid() {
        RecyclerView documentsGrid = new RecyclerView(requireContext());
        documentsGrid.setTag("documentsGrid");

        // As many columns as whole thumbnails fit across the tab.
        int spanCount = Math.max(1, (int) (_layoutWidthInDip / UIHelper.getDocumentItemWidthInDip()));
        documentsGrid.setLayoutManager(new GridLayoutManager(requireContext(), spanCount));

        // The page already scrolls in MainActivity's NestedScrollView, so the grid shows all of its
        // rows instead of scrolling itself.
        documentsGrid.setNestedScrollingEnabled(false);
        documentsGrid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return documentsGrid;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Submitted after the base class has hidden the progress view, so the task's progress stays
        // up until MainActivity reloads the page on completion.
        try {
            createClientDocumentsIfNeeded();
        } catch (Exception e) {
            _errorHandler.handleError("Error creating the client's documents", e, TAG, "onResume()");
        }
    }

    private void createClientDocumentsIfNeeded() {
        if (!DocumentUtil.haveNotCreatedClientDocuments())
            return;

        Task task = Task.getTask(Task.Name.CREATE_CLIENT_DOCUMENTS);
        // The completion reloads the page, which brings this tab back here. A task that already
        // succeeded (or still runs) in this session is not submitted again, which would loop.
        if (hasSucceededOrIsRunningThisSession(task)) {
            LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "createClientDocumentsIfNeeded(): "
                    + task.getName() + " already ran in this session - not submitted again");
            return;
        }

        LogUtil.logInformation(TAG, _hashCode + "createClientDocumentsIfNeeded(): client lacks standard documents - submitting " + task.getName());
        _progressHandler.showProgressView(task.getProgressTitle());
        BackgroundTaskRunner.submitTask(task);
    }

    private static boolean hasSucceededOrIsRunningThisSession(Task task) {
        String currentSession = App.getSessionToken();
        synchronized (task.getStatusLock()) {
            // The entry is "<status>,<session>[,<detail>]", as BackgroundTaskRunner writes it.
            String[] statusEntry = Store.getStore().getString(task.getStatusStoreKey(), ChatSyncService.Status.NOT_RUN + ",null").split(",");
            if (statusEntry.length < 2 || currentSession == null || !statusEntry[1].equals(currentSession))
                return false;
            return statusEntry[0].equals(ChatSyncService.Status.SUCCEEDED) || statusEntry[0].equals(ChatSyncService.Status.RUNNING);
        }
    }

    @Override
    public void onDestroyView() {
        // Thumbnails of attached holders must not keep opening documents after the view is gone.
        if (_documentsAdapter != null)
            _documentsAdapter.clearListeners();
        super.onDestroyView();
    }

    @Override
    public void saveLocally() {

        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");

        try {
            // The tab has no fields of its own; a dirty flag comes from elsewhere (logout).
            if (_isDirty)
                this.setDirtyState(false);

            DataLayerHelper.saveContext();

            if (App.isNewClient() && FileUtil.getNewClientPendingDataFile().exists())
                FileUtil.savePendingDataToFile();
            else if (App.isExistingClient())
                FileUtil.savePendingDataToFile();
        } catch (Exception e) {
            _errorHandler.handleError("Error occurred while saving data to local file.", e, TAG, "saveLocally()");
        }
    }

    /**
     * Every path ends in the PERFORM_ACTION_AFTER_SAVE broadcast MainActivity waits for: saveImpl
     * sends it or starts the sync whose completion sends it, and an error sends it here.
     */
    @Override
    public void save() {

        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");

            if (_isDirty) {
                LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save(): Saving...");

                // Remember the activity to open on next login
                DataLayerHelper.saveNextLoginActivity("MainActivity");
                DataLayerHelper.saveContext();
            }

            DataLayerHelper.saveImpl(_isDirty, _progressHandler, _errorHandler);
            this.setDirtyState(false);
        } catch (Exception e) {
            _errorHandler.handleError("An error occurred saving data.", e, TAG, _hashCode + "save()");

            // If the user was switching to a different tab, cancel switching
            if (App.ActionAfterSave == App.AfterSaveAction.LOAD_TAB) {

                LogUtil.logInformation(TAG, _hashCode + "save(): User was switching to tab '" + App.TabToLoad + "' when error occurred.  Cancelling tab switch.");

                App.ActionAfterSave = App.AfterSaveAction.CANCEL_TAB_SWITCH;
            }

            Broadcaster.sendPerformActionAfterSaveBroadcast();
        }
    }
}
