/*
 * Lists sayings grouped so that each row holds every translation of one saying, lets the user
 * switch translation by swiping or tapping language chips, and filters rows by typed text.
 * makeGroupedVecizes builds groupedVecizes, a map from saying id to its translations in first-seen
 * order, and the filter replaces filteredGroupedVecizes, which getItemCount and onBindViewHolder
 * read. Row buttons send the translation currently shown to the hosting VecizePickActivity, and
 * the favorite star writes to the database on a new thread. The swipe selector and the chip group
 * are kept in step by listeners that each set the other.
 */
package com.zenlario.risaleinur.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ToggleButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.activity.VecizePickActivity;
import com.zenlario.risaleinur.model.VecizeNew;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.roughike.swipeselector.OnSwipeItemSelectedListener;
import com.roughike.swipeselector.SwipeItem;
import com.roughike.swipeselector.SwipeSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VecizeTextRVAdapter extends RecyclerView.Adapter<VecizeTextRVAdapter.VecizeViewHolder> implements Filterable {

    List<VecizeNew> allVecizes;
    /**
     * groupedVecizes holds every saying; filteredGroupedVecizes is the map shown, and is the same
     * map while no filter text is set.
     */
    Map<Integer,List<VecizeNew>>groupedVecizes,filteredGroupedVecizes;
    VecizePickActivity mActivity;
    /**
     * Language code whose chip is checked when a row is bound; it is compared with equals, so it
     * must not be null.
     */
    String previewLangCode;


    public VecizeTextRVAdapter (List<VecizeNew> vecizeList,String previewLangCode,Context context){
        this.allVecizes = vecizeList;
        // The context must be a VecizePickActivity, or this cast throws ClassCastException.
        this.mActivity =(VecizePickActivity) context;
        this.previewLangCode=previewLangCode;
        makeGroupedVecizes();
    }

    /**
     * Translations with equal ids share one list, and LinkedHashMap keeps ids in first-seen order;
     * e.g. ids 3, 5, 3 give {3: [first, third], 5: [second]}. Calling it also drops any active
     * filter.
     */
    public void makeGroupedVecizes(){
        groupedVecizes=new LinkedHashMap<>();
        filteredGroupedVecizes=groupedVecizes;
        for (VecizeNew v:allVecizes){
            if (groupedVecizes.containsKey(v.getId())){
                groupedVecizes.get(v.getId()).add(v);
            }
            else{
                groupedVecizes.put(v.getId(),new ArrayList<>(Arrays.asList(v)));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts groups, not translations, so there is one row per saying id.
        return filteredGroupedVecizes.size();
    }

    public void setPreviewLangCode (String previewLangCode){
        // Only rows bound after this call check the new language's chip; nothing here rebinds
        // visible rows.
        this.previewLangCode=previewLangCode;
    }

    @Override
    public VecizeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_vecize, viewGroup, false);
        VecizeViewHolder pvh=new  VecizeViewHolder(v);
        return pvh;
    }

    public static class VecizeViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        SwipeSelector swipeVecizeSelector;
        AppCompatImageButton shareVecizeButton,playbackTTSButton,copyClipboardButton;
        ToggleButton favoriteToggleButton;
        ChipGroup langsChipGroup;

        public VecizeViewHolder(View itemView) {
            super(itemView);
            swipeVecizeSelector=(SwipeSelector) itemView.findViewById(R.id.swipeVecizeSelector);
            shareVecizeButton =(AppCompatImageButton) itemView.findViewById(R.id.shareVecizeButton);
            copyClipboardButton =(AppCompatImageButton) itemView.findViewById(R.id.copyClipboardButton);
            playbackTTSButton =(AppCompatImageButton) itemView.findViewById(R.id.playbackTTSButton);
            favoriteToggleButton=(ToggleButton)itemView.findViewById(R.id.favoriteToggleButton);
            langsChipGroup=(ChipGroup)itemView.findViewById(R.id.langsChipGroup);

        }
    }

    @Override
    public void onBindViewHolder(final VecizeViewHolder vecizeViewHolder, int i) {
        // Marking the holder not recyclable keeps RecyclerView from putting it back in its pool,
        // so a holder that scrolls off is dropped instead of being reused for another saying.
        vecizeViewHolder.setIsRecyclable(false);
        // Position i maps to the i-th key of the LinkedHashMap in insertion order. Copying the key
        // set costs time proportional to the group count on every bind.
        List<VecizeNew> vecizeTranslations =filteredGroupedVecizes.get(filteredGroupedVecizes.keySet().toArray()[i]);
        SwipeItem[] items = new SwipeItem[vecizeTranslations.size()];
        for (int l = 0; l < items.length; l++) {
            VecizeNew v = vecizeTranslations.get(l);
            // Each swipe item carries its VecizeNew as value, which the action listener and
            // selectItemWithValue use to find it again.
            SwipeItem swipeItem = new SwipeItem(v, Utils.getLangName(v.getLangCode()), v.getText());
            items[l] = swipeItem;
        }

        vecizeViewHolder.swipeVecizeSelector.setItems(items);
        // One listener serves share, copy and playback. The activity tells them apart by the
        // clicked view and acts on the translation the swipe selector shows at click time.
        View.OnClickListener actionListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onVecizeAction((VecizeNew) vecizeViewHolder.swipeVecizeSelector.getSelectedItem().getValue(),v);
            }
        };
        vecizeViewHolder.shareVecizeButton.setOnClickListener(actionListener);
        vecizeViewHolder.copyClipboardButton.setOnClickListener(actionListener);
        vecizeViewHolder.playbackTTSButton.setOnClickListener(actionListener);
        // The first translation's flag stands for the whole group, since the star's listener
        // updates every translation and the database call works by saying id.
        if (vecizeTranslations.get(0).getIsFavorite() == 1) {
            vecizeViewHolder.favoriteToggleButton.setChecked(true);
            vecizeViewHolder.favoriteToggleButton.setBackgroundDrawable(AppCompatResources.getDrawable(App.getContext(), R.drawable.star_red));
        }
        else {
            vecizeViewHolder.favoriteToggleButton.setChecked(false);
            vecizeViewHolder.favoriteToggleButton.setBackgroundDrawable(AppCompatResources.getDrawable(App.getContext(), R.drawable.star_border_red));
        }
        vecizeViewHolder.favoriteToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The rows' in-memory flag follows the star, so a rebound row shows it.
                for (VecizeNew v : vecizeTranslations) {
                    v.isFavorite = isChecked ? 1 : 0;
                }
                if (isChecked){
                    vecizeViewHolder.favoriteToggleButton.setBackgroundDrawable(AppCompatResources.getDrawable(App.getContext(), R.drawable.star_red));
                    // The database write runs on a new thread, off the UI thread; the first
                    // translation's id is the group's id, shared by all of them.
                    new Thread(()-> App.getDatabase().vecizeDAO().addToFavorites(vecizeTranslations.get(0).getId())).start();
                }
                else{
                    vecizeViewHolder.favoriteToggleButton.setBackgroundDrawable(AppCompatResources.getDrawable(App.getContext(), R.drawable.star_border_red));
                    new Thread(()->App.getDatabase().vecizeDAO().removeFromFavorites(vecizeTranslations.get(0).getId())).start();
                }

            }
        });
        // Single selection plus removeAllViews leaves the group holding only this saying's chips,
        // one per translation, with at most one checked.
        vecizeViewHolder.langsChipGroup.setSingleSelection(true);
        vecizeViewHolder.langsChipGroup.removeAllViews();
        for (VecizeNew vecize :vecizeTranslations){
            Chip chip =new Chip(mActivity);
            chip.setText(Utils.getLangName(vecize.getLangCode()));
            // The language code tag lets the swipe listener find this chip with findViewWithTag.
            chip.setTag(vecize.getLangCode());
            chip.setClickable(true);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(false);
            chip.setTextColor(mActivity.getResources().getColor(R.color.white));
            chip.setChipBackgroundColor(mActivity.getResources().getColorStateList(R.color.bg_chip_selector));
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // clearCheck unchecks every chip, this one included, so it is checked
                        // again right after; the swipe selector then moves to this translation.
                        vecizeViewHolder.langsChipGroup.clearCheck();
                        chip.setChecked(true);
                        vecizeViewHolder.swipeVecizeSelector.selectItemWithValue(vecize);
                    }
                }
            });
            // This check fires the chip's listener before the chip joins the group and before the
            // swipe listener is set, so the swipe selector opens on the preview language's
            // translation.
            if (previewLangCode.equals(vecize.getLangCode())){
                chip.setChecked(true);
            }
            vecizeViewHolder.langsChipGroup.addView(chip);
        }
        // Swiping to another translation checks the chip whose tag equals that translation's
        // language code.
        vecizeViewHolder.swipeVecizeSelector.setOnItemSelectedListener(new OnSwipeItemSelectedListener() {
            @Override
            public void onItemSelected(SwipeItem item) {
                Chip targetChip=vecizeViewHolder.langsChipGroup.findViewWithTag(((VecizeNew)item.getValue()).getLangCode());
                vecizeViewHolder.langsChipGroup.clearCheck();
                targetChip.setChecked(true);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query shows every group again; otherwise matches are computed from
                // allVecizes on the filter's worker thread.
                String typed=charSequence.toString();
                Map<Integer,List<VecizeNew>> collectedVecizeMap=new LinkedHashMap<>();
                if (!typed.isEmpty()){
                    // The query is normalized with an empty language code, while each text is
                    // normalized with its own code, so both sides pass through Utils.normalizeWord
                    // before they are compared.
                    typed= Utils.normalizeWord(typed,"");
                    Set<Integer> matchedVecizeIds=new HashSet<>();
                    for (VecizeNew vecize:allVecizes){
                        String vecizeTextNormalized=Utils.normalizeWord(vecize.getText(), vecize.getLangCode());
                        // A query with a space must appear as a substring of the whole normalized
                        // text, while a single word only needs to begin some token. E.g. the
                        // normalized text "good deeds, patience" splits into good, deeds and
                        // patience, so "pat" matches and "ience" does not.
                        if (typed.contains(" ")){
                            if (vecizeTextNormalized.contains(typed)){
                                matchedVecizeIds.add(vecize.getId());
                            }
                        }
                        else{
                            String[] textSplitted=vecizeTextNormalized.split("[ ;:.,(){}/\\n]+");
                            for (String s:textSplitted){
                                if (s.startsWith(typed)){
                                    matchedVecizeIds.add(vecize.getId());
                                }
                            }
                        }

                    }
                    // A second pass keeps every translation whose id matched, so a hit in one
                    // language also brings in that saying's other translations, in allVecizes
                    // order.
                    List<VecizeNew> collectedVecize =new ArrayList<>();
                    for (VecizeNew v:allVecizes){
                        if (matchedVecizeIds.contains(v.getId())){
                            collectedVecize.add(v);
                        }
                    }
                    // Grouped the same way as makeGroupedVecizes, so rows keep first-seen id
                    // order.
                    for (VecizeNew v:collectedVecize){
                        if (collectedVecizeMap.containsKey(v.getId())){
                            collectedVecizeMap.get(v.getId()).add(v);
                        }
                        else{
                            collectedVecizeMap.put(v.getId(),new ArrayList<>(Arrays.asList(v)));
                        }
                    }
                }
                else {
                    filteredGroupedVecizes=groupedVecizes;
                    collectedVecizeMap=groupedVecizes;
                }
                FilterResults results = new FilterResults();
                results.count=collectedVecizeMap.size();
                results.values=collectedVecizeMap;
                return results;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // publishResults runs on the UI thread. The new map becomes what getItemCount and
                // onBindViewHolder read, and every row is redrawn.
                filteredGroupedVecizes =(Map<Integer,List<VecizeNew>>) results.values;
                VecizeTextRVAdapter.this.notifyDataSetChanged();
                notifyItemRangeChanged(0, filteredGroupedVecizes.size());
            }
        };

    }
}
