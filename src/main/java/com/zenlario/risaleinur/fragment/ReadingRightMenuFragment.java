/*
 * Builds the reading screen's right slide menu and wires each card to the host
 * BookMergedWebReadActivity, whose fields and methods it calls directly. Most handlers first close
 * the slide menu. They then either open a dialog fragment through the activity's fragment manager
 * or call an activity method such as fullscreen, night mode, zoom or reading order. Inputs come
 * from the fragment arguments bookId, bookPageCount and isInNightMode, plus the activity's book,
 * current page and zoom values. The layout is inflated in onCreateView, and all listeners are
 * attached afterwards in onViewCreated, once the view exists.
 */
package com.zenlario.risaleinur.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.brameren.search.SearchActivity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class ReadingRightMenuFragment extends Fragment {

    BookMergedWebReadActivity parentActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reading_slidemenu_right, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the host to be BookMergedWebReadActivity; any other host throws
        // ClassCastException here.
        parentActivity = (BookMergedWebReadActivity) getActivity();

        String bookId = getArguments().getString("bookId");
        int bookPageCount = getArguments().getInt("bookPageCount");
        getArguments().getBoolean("isLandscape");
        // Fixed when the menu is built; the night-mode card below is set up for this value only.
        boolean isInNightMode = getArguments().getBoolean("isInNightMode");

        CardView dictionaryCV = view.findViewById(R.id.readingmenu_lugat_tr);
        dictionaryCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.closeSlideMenu();
                // Shown on the activity's fragment manager rather than this fragment's child
                // manager.
                new LugatDialogFragment().show(parentActivity.getSupportFragmentManager(), "lugatdialog");
            }
        });

        CardView dictionaryEnglishCV = view.findViewById(R.id.readingmenu_lugat_eng);
        dictionaryEnglishCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.closeSlideMenu();
                new EnglishLugatDialogFragment().show(parentActivity.getSupportFragmentManager(), "englugatdialog");
            }
        });

        CardView readingMenuFihrist = view.findViewById(R.id.readingmenu_fihrist);
        readingMenuFihrist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.closeSlideMenu();
                // Audio is paused here and again inside FihristDialogFragment.onCreateDialog.
                parentActivity.pauseAudioBook();

                DialogFragment fihristDialog = new FihristDialogFragment();
                Bundle fihristArguments = new Bundle();
                // FihristDialogFragment reads exactly these three keys. The book id here comes
                // from the activity's book, not from this fragment's bookId argument. The current
                // page is derived from the activity's page anchor, and the dialog raises any value
                // below 1 to 1 for its seek bar.
                fihristArguments.putString("bookId", parentActivity.book.getBookId());
                fihristArguments.putInt("bookPageCount", bookPageCount);
                fihristArguments.putInt("bookCurrentPage", parentActivity.getNumberFromAnchor(parentActivity.currentPageId));
                fihristDialog.setArguments(fihristArguments);
                fihristDialog.show(parentActivity.getSupportFragmentManager(), "fihrist");
            }
        });

        CardView readingMenuFullscreen = view.findViewById(R.id.readingmenu_fullscreen);
        readingMenuFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.closeSlideMenu();
                parentActivity.toggleFullscreen();
            }
        });

        CardView readingMenuBookmark = view.findViewById(R.id.readingmenu_bookmark);
        readingMenuBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.closeSlideMenu();
                parentActivity.pauseAudioBook();

                DialogFragment dialog;
                Bundle arguments;

                dialog = new BookmarkDialogFragment();
                arguments = new Bundle();
                arguments.putString("bookId", bookId);
                dialog.setArguments(arguments);

                dialog.show(parentActivity.getSupportFragmentManager(), "bookmarks");
            }
        });

        CardView readingMenuSearch = view.findViewById(R.id.readingmenu_search);
        readingMenuSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reading activity is finished before search opens, so it is not left on the
                // back stack beneath the search screen.
                parentActivity.finish();
                Intent openSearchActivity = new Intent(getContext(), SearchActivity.class);
                openSearchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(openSearchActivity);
            }
        });

        CardView readingMenuNightMode = view.findViewById(R.id.readingmenu_nightmode_cv);
        ImageView readingMenuNightmodeImageView = view.findViewById(R.id.readingmenu_nightmode_iv);
        TextView readingMenuNightmodeTextView = view.findViewById(R.id.readingmenu_nightmode_tv);
        // The card always offers the opposite of the current mode. In night mode it shows the sun
        // icon and day label and passes false to changeNightMode; otherwise it shows the night
        // icon and label and passes true.
        if (isInNightMode){
            readingMenuNightmodeImageView.setImageResource(R.drawable.sun);
            readingMenuNightmodeTextView.setText(getString(R.string.gunduzmod));
            readingMenuNightMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentActivity.closeSlideMenu();
                    parentActivity.changeNightMode(false);
                }
            });
        } else {
            readingMenuNightmodeImageView.setImageResource(R.drawable.night);
            readingMenuNightmodeTextView.setText(getString(R.string.gecemod));
            readingMenuNightMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentActivity.closeSlideMenu();
                    parentActivity.changeNightMode(true);
                }
            });
        }

        CardView readingModesCV = view.findViewById(R.id.readingmenu_viewoptions);
        readingModesCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.closeSlideMenu();
                parentActivity.toggleReadingModesNV(true);
            }
        });

        IndicatorSeekBar textSizeSeekBar = view.findViewById(R.id.textSizeSeekBar);
        // The size range spans half to three times the activity's default zoom; with defaultZoom
        // 100 the bar runs from 50 to 300 and starts at currentZoom.
        float seekbarMin = parentActivity.defaultZoom / 2, seekbarMax = parentActivity.defaultZoom * 3;
        textSizeSeekBar.setMin(seekbarMin);
        textSizeSeekBar.setMax(seekbarMax);
        textSizeSeekBar.setProgress(parentActivity.currentZoom);
        // Reverses the bar's direction only when the persisted locale is exactly "ar".
        textSizeSeekBar.setR2L(LocaleHelper.getPersistedLocale(parentActivity).equals("ar"));
        textSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Applied on every seek change, not only on release, so the text resizes live
                // while dragging.
                parentActivity.setZoomWebViews(seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        CardView swapOrderBtn = view.findViewById(R.id.readingmenu_swaporder_cv);
        swapOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is swapped before the menu closes, the reverse of the other cards'
                // order of steps.
                parentActivity.triggerSwapOrder();
                parentActivity.closeSlideMenu();
            }
        });

        CardView audiobookCV = view.findViewById(R.id.readingmenu_audiobook_cv);
        audiobookCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.closeSlideMenu();

                // The tutorial appears until the dontShowAudioTutAgain preference is true. A
                // missing preference counts as false, so it shows on first use.
                if (!parentActivity.getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).getBoolean("dontShowAudioTutAgain", false)) {
                    // Create an instance of the dialog fragment and show it
                    DialogFragment dialog = new AudioTutorialDialogFragment();

                    dialog.show(parentActivity.getSupportFragmentManager(), "audiotutdialog");
                }

                // Runs whether or not the tutorial was shown, so both dialogs can be opened in the
                // same click.
                parentActivity.showDialogSelectAudioBookLanguage();
            }
        });
    }
}
