package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.adapter.FihristTreeItemHolder;
import com.zenlario.risaleinur.model.FihristItem;
import com.zenlario.risaleinur.service.FihristService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

/**
 * Table-of-contents dialog for the open book. It holds a tree of sections and a page picker, and
 * it must be hosted by BookMergedWebReadActivity.
 */
public class FihristDialogFragment extends DialogFragment {

    BookMergedWebReadActivity parentActivity;
    Button jumpPageButton;
    IndicatorSeekBar pageNumPicker;
    TreeNode fihristRoot;
    TreeNode lastVisitedNode;
    AndroidTreeView tView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fihrist, null);

        // The cast throws ClassCastException if the host is any other activity.
        parentActivity = (BookMergedWebReadActivity) getActivity();

        parentActivity.pauseAudioBook();

        // Arguments come from the reading menu. A missing page count or current page reads as 0.
        String bookId = getArguments().getString("bookId");
        int bookPageCount = getArguments().getInt("bookPageCount");
        int bookCurrentPage = getArguments().getInt("bookCurrentPage");

        jumpPageButton = view.findViewById(R.id.jumpPageButton);

        jumpPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jump uses the picker's live progress, not the progress field the seek
                // listener keeps.
                parentActivity.loadWebViewsByPage(pageNumPicker.getProgress());
                getDialog().cancel();
                Toast.makeText(parentActivity, getString(R.string.sayfa) + " " + pageNumPicker.getProgress(), Toast.LENGTH_LONG).show();
            }
        });

        pageNumPicker = view.findViewById(R.id.pageNumPicker);

        pageNumPicker.setIndicatorTextFormat(getString(R.string.sayfa) + " ${PROGRESS}");
        pageNumPicker.setMax(bookPageCount);
        pageNumPicker.setMin(1);
        // A current page of 0 is clamped to 1 so the picker starts inside its 1..bookPageCount
        // range.
        pageNumPicker.setProgress(Math.max(bookCurrentPage, 1));
        pageNumPicker.setOnSeekChangeListener(new OnSeekChangeListener() {
            int progress = 0;

            @Override
            public void onSeeking(SeekParams seekParams) {
                progress = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });

        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        ViewGroup containerView = view.findViewById(R.id.fihristTreeViewLayout);

        fihristRoot = FihristService.getFihristTree(bookId);

        tView = new AndroidTreeView(parentActivity, fihristRoot);
        tView.setDefaultAnimation(false);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);

        // set viewholder for each node in the tree

        traverseTreeAndSetViewHolders(fihristRoot, dialog);

        // View holders are attached to every node above, before the tree's view is built and added
        // here.
        containerView.addView(tView.getView());

        // Levels 0 and 1 are expanded so the top sections show without any tapping.
        tView.expandLevel(0);
        tView.expandLevel(1);

        if (parentActivity.currentFihristItem != null) {
            highlightFihristRecursive(parentActivity.currentFihristItem.getPageNumber());

            // Stays null when no entry starts at or before the current page, so there is nothing
            // to scroll to.
            if (lastVisitedNode != null) {
                View lastVisitedNodeView = lastVisitedNode.getViewHolder().getView();
                // Asking the row's parent to focus it makes the enclosing scroll container bring
                // the highlighted row into view.
                lastVisitedNodeView.getParent().requestChildFocus(lastVisitedNodeView, lastVisitedNodeView);
            }

        }

        return dialog;
    }

    /**
     * The search starts under the root's first child, so the tree needs at least one top-level
     * node or get(0) throws.
     */
    public void highlightFihristRecursive(int shNo) {
        highlightNode(fihristRoot.getChildren().get(0), shNo);
    }

    /**
     * Children are scanned last to first, which assumes they are in ascending page order. The
     * first child starting at or before shNo is expanded, highlighted and searched deeper, and
     * then the scan stops. Later children are only searched inside. For example, with children at
     * pages 10, 25 and 40 and shNo 30, page 40 is skipped and page 25 is highlighted.
     * lastVisitedNode ends as the last node highlighted.
     */
    private void highlightNode(TreeNode node, int shNo) {
        for (int i = node.getChildren().size(); i > 0; i--) {

            TreeNode child = node.getChildren().get(i-1);

            FihristItem fihristItem = (FihristItem)child.getValue();
            FihristTreeItemHolder fihristTreeItemHolder = (FihristTreeItemHolder)child.getViewHolder();

            if (fihristItem.getPageNumber() > shNo) {
                highlightNode(child, shNo);
                continue;
            }

            tView.expandNode(child);
            fihristTreeItemHolder.highlight();
            lastVisitedNode = child;

            highlightNode(child, shNo);

            break;
        }
    }

    /**
     * Pre-order walk. Every node, the root included, gets its own holder bound to this dialog.
     */
    private void traverseTreeAndSetViewHolders(TreeNode rootNode, Dialog dialog) {
        if (rootNode == null) {
            return;
        }
        rootNode.setViewHolder(new FihristTreeItemHolder(parentActivity, dialog));

        for(TreeNode childNode: rootNode.getChildren()) {
            traverseTreeAndSetViewHolders(childNode, dialog);
        }
    }

    /**
     * Expands every ancestor up to level 0. The node itself is expanded only when recursive is
     * true and it has children.
     */
    private void expandNodeBranch(AndroidTreeView tView, TreeNode node, boolean recursive) {
        if (recursive) {
            if (!node.isLeaf()) {
                tView.expandNode(node);
            }
        }
        if (node.getLevel() > 0) {
            expandNodeBranch(tView, node.getParent(), true);
        }
    }

    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        // Get deep child offset.
        // Scroll to child.
        final Point childOffset = new Point();
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);
        scrollViewParent.smoothScrollTo(0, childOffset.y);
    }

    /**
     * Used to get deep child offset.
     *
     * <p>
     * 1. We need to scroll to child in scrollview, but the child may not the direct child to scrollview.
     * 2. So to get correct child position to scroll, we need to iterate through all of its parent views till the main parent.
     *
     * @param mainParent        Main Top parent.
     * @param parent            Parent.
     * @param child             Child.
     * @param accumulatedOffset Accumulated Offset.
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        // Every parent up the chain must be a ViewGroup, and mainParent must be an ancestor, or
        // the cast fails.
        final ViewGroup parentGroup = (ViewGroup) parent;
        // Each step adds the view's position relative to its parent. A row at top 40 inside a
        // layout at top 120 in the scroll view gives y = 160.
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

}
