/*
 * Bookmark dialog for one book, chosen by the "bookId" argument: it lists that book's bookmarks
 * from BookmarksService and lets the user add a new one. The positive button reads the host
 * BookMergedWebReadActivity's current paragraph id and page, then stores a bookmark named with the
 * typed text. The Bookmark that comes back goes to addBookmarkViewToWebViews so it appears in the
 * text. The host must be that activity, because getActivity() is cast without a check.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.adapter.BookmarkArrayAdapter;
import com.zenlario.risaleinur.model.Bookmark;
import com.zenlario.risaleinur.service.BookmarksService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class BookmarkDialogFragment extends DialogFragment  {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_bookmarks, null);

        EditText newBookmarkET = dialogView.findViewById(R.id.newBookmarkET);
        ListView bookmarksLV = dialogView.findViewById(R.id.bookmarksLV);

        Bundle arguments = getArguments();
        String bookId = arguments.getString("bookId");

        // The list is read once when the dialog is created; the adapter also receives this
        // fragment.
        List<Bookmark> bookmarks = BookmarksService.getBookmarksOfBook(bookId, getActivity(), false);

        bookmarksLV.setAdapter(new BookmarkArrayAdapter(getActivity(), bookmarks, this));

        builder.setView(dialogView)
                .setPositiveButton(R.string.isaretekle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BookMergedWebReadActivity parent = (BookMergedWebReadActivity) getActivity();
                        String paragraphId = parent.currentParagraphId;
                        // The page number is taken from the activity's current page anchor id
                        // through getNumberFromAnchor.
                        int pageNo = parent.getNumberFromAnchor(parent.currentPageId);
                        // The typed name is passed as is, even when empty; the returned Bookmark
                        // is handed straight to the web views.
                        parent.addBookmarkViewToWebViews(BookmarksService.addBookmark(newBookmarkET.getText().toString(), paragraphId, pageNo, bookId, parent));

                    }
                })
                .setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels through the fragment's dialog without saving anything.
                        getDialog().cancel();
                    }
                });
        builder.setTitle(R.string.yerisaretleri);
        return builder.create();
    }

}
