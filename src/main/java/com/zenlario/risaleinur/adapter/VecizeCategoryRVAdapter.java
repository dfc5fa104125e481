/*
 * RecyclerView adapter that inflates row_vecizecategory for each row, binds the category name and
 * routes taps to the activity's onCategorySelect. It holds the activity's list by reference, so it
 * reflects the list's current contents. The activity must notify the adapter after refilling that
 * list.
 */
package com.zenlario.risaleinur.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.VecizeCategoriesActivity;
import com.zenlario.risaleinur.model.Category;

import java.util.List;

/**
 * One row per category name; a tap opens that category through the activity. The list is the
 * activity's own, refilled in place.
 */
public class VecizeCategoryRVAdapter extends RecyclerView.Adapter<VecizeCategoryRVAdapter.CategoryViewHolder> {

    /**
     * The same list object the activity refills; getItemCount reads its current size.
     */
    List<Category> categories;
    VecizeCategoriesActivity activity;

    public VecizeCategoryRVAdapter(List<Category> categories, VecizeCategoriesActivity activity) {
        this.categories = categories;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_vecizecategory, viewGroup, false);
        return new CategoryViewHolder(v);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView categoryNameTV;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryNameTV = itemView.findViewById(R.id.categoryNameTV);
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int i) {
        Category category = categories.get(i);
        categoryViewHolder.categoryNameTV.setText(category.getName());
        // Holders are recycled, so the listener is set on every bind. It captures this position's
        // category, so a reused row opens its new category, not an old one.
        categoryViewHolder.itemView.setOnClickListener(v -> activity.onCategorySelect(category));
    }
}
