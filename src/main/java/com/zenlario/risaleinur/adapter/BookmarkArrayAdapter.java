/*
 * Builds the rows of a bookmark list shown in a dialog over BookMergedWebReadActivity. Each row
 * shows name, page and date, and offers jump, remove and refresh actions. Jump and refresh cast
 * the context to BookMergedWebReadActivity, so the adapter must be created with that activity.
 * Jumping dismisses the dialog, while remove and refresh write through BookmarksService and update
 * the in-memory list so the row redraws.
 */
package com.zenlario.risaleinur.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.model.Bookmark;
import com.zenlario.risaleinur.service.BookmarksService;

import java.util.List;

public class BookmarkArrayAdapter extends ArrayAdapter<Bookmark> {
	/**
	 * Used for inflation and cast to BookMergedWebReadActivity by the click handlers.
	 */
	private Context activity;
	/**
	 * The same list handed to ArrayAdapter, so removing from it here changes what the adapter
	 * shows.
	 */
	private List<Bookmark> bookmarks;
	/**
	 * Dismissed after a jump so the reader becomes visible at the new position.
	 */
	private DialogFragment dialog;

	public BookmarkArrayAdapter(Context context, List<Bookmark> bookmarkList, DialogFragment dialog) {
		super(context, 0, bookmarkList);
		activity = context;
		this.bookmarks = bookmarkList;
		this.dialog = dialog;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row view when one is given and inflates only when none is supplied.
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(R.layout.row_bookmark, parent, false);
		}

		Bookmark b = bookmarks.get(position);
		TextView bookmarkTextView = (TextView) convertView.findViewById(R.id.bookmarkTV);
		bookmarkTextView.setText(b.getName() + " / " + App.getContext().getString(R.string.sayfa) + ": " + b.getPageNumber() + " (" + b.getFormattedDate() + ")");

		ImageView jumpToPageButton = (ImageView) convertView.findViewById(R.id.goBookmarkButton);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pageNumber = b.getPageNumber();
				int sectionPageOffset = ((BookMergedWebReadActivity)activity).sectionPageOffset;
				// Pages are 1-based and each section holds sectionPageOffset pages. With an offset
				// of 10, page 25 gives (25-1)/10 = 2, while pages 1 and 0 both give section 0. An
				// offset of zero throws ArithmeticException.
				int requiredSectionIndex = Math.max(0, (pageNumber - 1)) / sectionPageOffset;
				((BookMergedWebReadActivity) activity).jumpToFihristOrBookmark(requiredSectionIndex, b.getAnchorId());
				dialog.dismiss();
			}
		};
		jumpToPageButton.setOnClickListener(onClickListener);
		bookmarkTextView.setOnClickListener(onClickListener);

		ImageView removeButton = (ImageView) convertView.findViewById(R.id.removeBookmarkButton);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes from storage by book id and name, then drops the row from the backing
				// list and redraws.
				BookmarksService.removeBookmark(b.getBookId(), b.getName(), activity);
				bookmarks.remove(position);
				notifyDataSetChanged();
			}
		});

		ImageView refreshButton = (ImageView) convertView.findViewById(R.id.refreshBookmarkButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh replaces the bookmark under the same name with one at the reader's
				// current paragraph and page. It updates b in place so the row text shows the new
				// page and the row jumps to the new paragraph.
				BookMergedWebReadActivity readerActivity = (BookMergedWebReadActivity) activity;
				BookmarksService.removeBookmark(b.getBookId(), b.getName(), readerActivity);
				String bookmarkParagraphId = readerActivity.currentParagraphId;
				// The page number is parsed from the reader's current page anchor id.
				int newPageNumber = readerActivity.getNumberFromAnchor(readerActivity.currentPageId);
				Bookmark newBookmark = BookmarksService.addBookmark(b.getName(), bookmarkParagraphId, newPageNumber, b.getBookId(), BookmarkArrayAdapter.this.activity);
				b.setPageNumber(newPageNumber);
				b.setAnchorId(bookmarkParagraphId);
				notifyDataSetChanged();
				// The bookmark returned by addBookmark, not b, is drawn into the reader's web
				// views.
				readerActivity.addBookmarkViewToWebViews(newBookmark);
			}
		});

		return convertView;
	}
}
