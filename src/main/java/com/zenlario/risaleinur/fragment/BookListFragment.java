/*
 * Main bookshelf screen: a grid of books grouped into expandable shelves, with the data taken from
 * BooksService. onCreateView builds the adapter and a GridLayoutManager whose column count depends
 * on screen size and orientation. It then restores each shelf's expanded state from
 * SharedPreferences and wires listeners: one saves favorites through BooksService, and one saves
 * expand or collapse per language code. The preferences must be loaded before the restore loop,
 * because getShelfStatePref returns false when they are missing.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.adapter.BookshelfRVAdapter;
import com.zenlario.risaleinur.model.BookshelfGroup;
import com.zenlario.risaleinur.service.BooksService;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class BookListFragment extends Fragment {


    /**
     * Comes from the BooksService singleton and is passed to the adapter, so both work on the same
     * list.
     */
    List<BookshelfGroup> bookshelfGroups;

    BookshelfRVAdapter rvAdapter;
    RecyclerView bookshelfRV;
    Activity mActivity;

    /**
     * Prefix for the per-shelf preference keys; a shelf with language code "en" is stored under
     * "SHELF_STATE_PREF_en".
     */
    final String SHELF_STATE_PREF = "SHELF_STATE_PREF_";
    SharedPreferences sharedPreferences;


    public BookListFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_list, container, false);

        mActivity = getActivity();
        sharedPreferences = getContext().getSharedPreferences(getContext().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        bookshelfGroups = BooksService.getInstance().getBookshelfGroups();
        rvAdapter = new BookshelfRVAdapter(mActivity, bookshelfGroups);

        bookshelfRV = view.findViewById(R.id.bookshelfRV);

        // Spans are computed when the view is created; the span lookup below calls calculateSpan()
        // again for every full-row item.
        GridLayoutManager manager = new GridLayoutManager(mActivity, calculateSpan());
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 2 spans the whole row
                return rvAdapter.getItemViewType(position) != 2 ?
                        1 : calculateSpan();

            }
        });
        bookshelfRV.setLayoutManager(manager);
        bookshelfRV.setAdapter(rvAdapter);
        bookshelfRV.setNestedScrollingEnabled(false);
        // Keeps up to 20 off-screen item views ready for reuse before rebinding is needed.
        bookshelfRV.setItemViewCacheSize(20);


        // Only groups with a language code get a saved state applied; the others keep the
        // adapter's default. A code with no saved value reads as false.
        for (int i = bookshelfGroups.size() - 1; i >= 0; i--) {
            BookshelfGroup bookshelfGroup = bookshelfGroups.get(i);

            if (bookshelfGroup.getLangCode() != null) {
                boolean pref = getShelfStatePref(bookshelfGroup.getLangCode());

                rvAdapter.toggleGroup(bookshelfGroup.getLangCode(), pref);
            }

        }

        // Saves the favorite change through BooksService, then redraws the whole list rather than
        // the one changed item.
        rvAdapter.setBookshelfListener((bookId, isFavorite) -> {
            BooksService.getInstance().setBookFavorite(bookId, isFavorite);
            rvAdapter.notifyDataSetChanged();

        });

        rvAdapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
            @Override
            public void onGroupExpanded(ExpandableGroup group) {
                // The cast holds because every group in the adapter comes from bookshelfGroups.
                saveShelfStatePref(((BookshelfGroup) group).getLangCode(), true);


            }

            @Override
            public void onGroupCollapsed(ExpandableGroup group) {
                saveShelfStatePref(((BookshelfGroup) group).getLangCode(), false);

            }
        });


        view.findViewById(R.id.istekTavsiyeIrtibatText).setOnClickListener(v -> {
            Utils.sendMailIntent(getActivity());
        });

        view.findViewById(R.id.websiteText).setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example")));

        });

        return view;
    }

    /**
     * The null check skips saving if this is called before onCreateView loads the preferences;
     * apply() writes in the background.
     */
    void saveShelfStatePref(String langCode, boolean isExpanded) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(SHELF_STATE_PREF + langCode, isExpanded).apply();

        }
    }

    /**
     * Returns false both when the preferences are not loaded yet and when this language code has
     * never been saved.
     */
    boolean getShelfStatePref(String langCode) {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(SHELF_STATE_PREF + langCode, false);

        }
        return false;

    }

    /**
     * Maps the size name and orientation to a column count: "xlarge" gives 5 in portrait and 6 in
     * landscape, and "large" gives 4 and 5. Any other name, including unknown ones, gives 3 and 4.
     */
    public int calculateSpan() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        String sizeName = Utils.getScreenSizeName(mActivity);

        int span;

        switch (sizeName) {
            case "xlarge":
                span = isLandscape ? 6 : 5;
                break;
            case "large":
                span = isLandscape ? 5 : 4;
                break;
            case "normal":
            case "small":
            default:
                span = isLandscape ? 4 : 3;
                break;
        }

        return span;
    }
}
