/*
 * Keeps the Export card of the research results screen behind the full version. When the full
 * version isn't bought, tapping Export shows a confirmation dialog instead of the card, and the
 * dialog's OK button starts the purchase flow. Starting research from here goes to the navigator,
 * but only when the current page's start config is a SerdechkoStartConfig.
 */
package app.onboarding;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.research.cards.CardType;
import app.research.cards.ResearchResultsFragment;
import app.ui3.AppDependencies;

import java.util.List;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.FullVersionHelper;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;

public class ExportDialogFragment extends ResearchResultsFragment {
    public ExportDialogFragment() {
        setHasOptionsMenu(false);
    }
    /**
     * The page is stored under "page" and the parent route goes through RoutedFragment's key. A
     * null route list makes putParentRoute throw, because it either casts or copies the list.
     */
    public static ResearchResultsFragment newInstance(Page page, List parentRoute) {
        ResearchResultsFragment fragment = new ExportDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        RoutedFragment.putParentRoute(args, parentRoute);
        fragment.setArguments(args);
        return fragment;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Only the positive button lands here. requireActivity throws if the fragment is no longer
     * attached when OK is tapped.
     */
    private void onExportConfirmed(DialogInterface dialogInterface, int i) {
        FullVersionHelper.buyFullVersion(requireActivity());
    }

    /**
     * Builds the dialog on contentContainer's context, so this needs the content view to exist
     * already.
     */
    private void showExportConfirmation() {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(contentContainer.getContext(), R.style.AppTheme_MaterialComponents_Dialog);
        builder.setTitle(R.string.export_confirmation)
            .setMessage(R.string.export_full_version_confirmation)
            .setNegativeButton(android.R.string.cancel, ExportDialogFragment::dismissDialog)
            .setPositiveButton(R.string.ok, this::onExportConfirmed);

        builder.show();
    }

    @Override
    public void showCard(CardType cardType) {
        // Only Export is intercepted, and only while the full version is missing; the return then
        // skips super, so the card is not shown. Any other card type, and Export after purchase,
        // falls through to the base showCard.
        switch(cardType){
            case Export:
                if(!FullVersionHelper.isFullVersionBought(contentContainer.getContext())) {
                    showExportConfirmation();
                    return;
                }
        }
        super.showCard(cardType);
    }

    @Override
    protected boolean tryStartResearch() {
        // Returns true only after handing the config to the navigator. A missing page or any other
        // config type gives false and starts nothing here.
        if (null != currentPage && currentPage.startScanningConfig instanceof SerdechkoStartConfig) {
            AppDependencies.instance.getNavigator().openWithConfig(currentPage.startScanningConfig, getFragmentKind());
            return true;
        }
        return false;
    }
}
