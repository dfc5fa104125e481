/*
 * Builds the view for one node of the fihrist tree shown in a dialog, as a node holder for the
 * tree library. Each node shows merged labels and a jump button. Leaf nodes also jump on tap, and
 * every node jumps on long press. A jump computes the section from the item's page number and
 * calls into BookMergedWebReadActivity, so the activity passed in must be of that type; the dialog
 * is then dismissed.
 */
package com.zenlario.risaleinur.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.model.FihristItem;
import com.unnamed.b.atv.model.TreeNode;

public class FihristTreeItemHolder extends TreeNode.BaseNodeViewHolder<FihristItem> {

	private Activity activity;
	private TextView tvValue;
	private Dialog fihristDialog;
	private TreeNode node;
	private ImageView arrowView;
	View nodeView;

	public FihristTreeItemHolder(Activity context, final Dialog fihristDialog) {
		super(context);
		this.activity = context;
		this.fihristDialog = fihristDialog;
	}

	@Override
	public View createNodeView(final TreeNode node, final FihristItem fihristItem) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent; the node, text and arrow fields set here are later used by
		// toggle and highlight.
		nodeView = inflater.inflate(R.layout.fihrist_item_treenode, null, false);
		this.node = node;

		tvValue = (TextView) nodeView.findViewById(R.id.node_value);
		tvValue.setText(fihristItem.getMergedLabels());

		arrowView = (ImageView) nodeView.findViewById(R.id.arrow_icon);

		ImageView jumpButton = (ImageView) nodeView.findViewById(R.id.btn_jump);
		jumpButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.jump_to_page));
		jumpButton.setOnClickListener(v -> jumpToPage(fihristItem));

		// Only leaves get a hidden arrow and a tap-to-jump listener; branch nodes keep their arrow
		// and get no click listener here.
		if (node.isLeaf()) {
			arrowView.setVisibility(View.INVISIBLE);
			node.setClickListener((childNode, value) -> jumpToPage(fihristItem));
		}
		node.setLongClickListener((longClickedNode, value) -> {
			Log.d("FihristTreeItemHolder", "on TreeNodeLongClickListener");
			jumpToPage(fihristItem);
			return false;
		});

		return nodeView;
	}

	@Override
	public void toggle(boolean active) {
		// When active is true the down arrow is shown, otherwise the right arrow.
		this.arrowView.setImageDrawable(AppCompatResources.getDrawable(context,
				active ? R.drawable.fihrist_arrow_down : R.drawable.fihrist_arrow_right));
	}

	private void jumpToPage(FihristItem fihristItem) {
		int pageNumber = fihristItem.getPageNumber();
		int sectionPageOffset = ((BookMergedWebReadActivity)activity).sectionPageOffset;
		// Same section math as the bookmark list: page 25 with 10 pages per section goes to
		// section (25-1)/10 = 2, and page 0 or 1 goes to section 0.
		int requiredSectionIndex = Math.max(0, (pageNumber - 1)) / sectionPageOffset;
		((BookMergedWebReadActivity) activity).jumpToFihristOrBookmark(requiredSectionIndex, fihristItem.getAnchorId());
		fihristDialog.dismiss();
	}

	/**
	 * Colors this node's text with risaleKirmizi; it needs createNodeView to have run first, since
	 * tvValue is set there.
	 */
	public void highlight() {
		tvValue.setTextColor(activity.getResources().getColor(R.color.risaleKirmizi));
	}

}
