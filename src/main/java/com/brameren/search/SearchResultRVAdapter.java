/*
 * Shows each SearchResult of a list owned by the caller as a row. A row has its position, the
 * Turkish and other-language passages with searched keywords highlighted, and the hit's heading
 * path when a fihrist tree is set. Tapping a row opens BookMergedWebReadActivity on that book at
 * the tapped result. The list is read live, so callers change it in place and then notify.
 * setHighlightedKeywords must be called before any row binds, because the highlighting loop
 * iterates that array.
 */
package com.brameren.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.model.FihristItem;
import com.zenlario.risaleinur.service.FihristService;
import com.unnamed.b.atv.model.TreeNode;

import java.util.List;

public class SearchResultRVAdapter extends RecyclerView.Adapter<SearchResultRVAdapter.MyViewHolder> {

    /**
     * The same list object the caller passes in and keeps filling.
     */
    private List<SearchResult> mResult;
    private LayoutInflater inflater;
    private Context context;
    private String[] highlightedKeywords;
    /**
     * Fihrist tree of the book whose results are listed; while it is null, binding sets no path.
     */
    private TreeNode fihristTreeRoot;



    // data is passed into the constructor
    public SearchResultRVAdapter(Context context, List<SearchResult> mResult) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.mResult = mResult;
    }

    // inflates the row layout from xml when needed
    @Override
    public SearchResultRVAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_result_item, parent, false);
        return new MyViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final SearchResult result = mResult.get(position);

        holder.textTr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Text coded "UR" uses 12 sp and every other code 14 sp. Both sizes are set on each bind,
        // so a recycled row never keeps the other size.
        if ("UR".equalsIgnoreCase(result.getOtherLangCode()))
            holder.textOther.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        else
            holder.textOther.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        Typeface tf = Utils.getDefaultTypefaceForLangCode(context, result.getOtherLangCode());
        holder.textOther.setTypeface(tf);

        // Numbering is one-based: the first row shows "(1)".
        holder.resultPositionTV.setText("(" + (position + 1) + ")");

        setHighlightedTextView(holder.textTr, result.getTextTr(), highlightedKeywords);
        setHighlightedTextView(holder.textOther, result.getTextOther(), highlightedKeywords);

        if(fihristTreeRoot != null) {
            // Looks up the node matching this hit's book and fihrist key; with no match, the
            // fihrist line is cleared.
            TreeNode treeNode = FihristService.findNodeInFihristTree(fihristTreeRoot, new FihristItem(result.getBookName(), result.getFihrist()));

            if(treeNode!=null){
                String pathOrigin = FihristService.getFihristPathOfFihristNode(treeNode, true);
                String pathTr = FihristService.getFihristPathOfFihristNode(treeNode, false);
                // Writes two lines: the path built with flag true above the one built with flag
                // false.
                holder.fihristTV.setText(String.format("%s\n%s", pathOrigin, pathTr));
            } else
                holder.fihristTV.setText(null);

        }

        // setup book click views
        holder.container.setOnClickListener(view -> {
            // The extras name the book and this row's zero-based index, so the row showing "(3)"
            // sends 2.
            Intent intent = new Intent(context.getApplicationContext(), BookMergedWebReadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bookId", result.getBookName());
            intent.putExtra("START_INTENT_MODE", "SHOW_SEARCH_RESULTS_MODE");
            intent.putExtra("SHOW_NTH_RESULT", position );
            context.startActivity(intent);
        });

    }


    // total number of rows
    @Override
    public int getItemCount() {
        return mResult.size();
    }


    // stores and recycles views as they are scrolled off screen
    class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView textTr;
        TextView textOther;
        TextView resultPositionTV;
        TextView fihristTV;
        View container;

        public MyViewHolder(View itemView) {
            super(itemView);
            resultPositionTV = itemView.findViewById(R.id.resultPositionTV);
            fihristTV = itemView.findViewById(R.id.fihristTextView);
            textTr = itemView.findViewById(R.id.resultTextTr);
            textOther = itemView.findViewById(R.id.resultTextOther);
            container = itemView.findViewById(R.id.singleSearchResultView);

        }

    }

    public void setHighlightedKeywords(String[] highlightedKeywords) {
        this.highlightedKeywords = highlightedKeywords;
    }

    private void setHighlightedTextView(TextView textview, String text, String[] highlightedKeywords){
        Spannable highlightedTextSpannable = new SpannableString(text);
        // get starting letter index with blank before
        for(String word : highlightedKeywords) {
            // Matches only a keyword preceded by a blank. The index points at the blank, so it is
            // advanced by one to start the highlight on the word itself: in "bir nur", "nur" is
            // found at 3 and highlighted from 4 to 7.
            int keywordStartIndex = text.indexOf(" " + word.toLowerCase());
            int keywordEndIndex;
            // skip if no starting index <=> keyword
            while (keywordStartIndex > -1) {
                keywordStartIndex++;
                keywordEndIndex = keywordStartIndex + word.length();

                highlightedTextSpannable.setSpan(
                        new BackgroundColorSpan(ContextCompat.getColor(this.context, R.color.textHighlightBackground)),
                        keywordStartIndex, keywordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // The next search starts at the end of this match, so each occurrence is
                // highlighted once and the loop ends when indexOf returns -1.
                keywordStartIndex = text.indexOf(" " + word, keywordEndIndex);
            }
        }

        textview.setText(highlightedTextSpannable);
    }

    /**
     * Called before notifyDataSetChanged, so every bound row looks up its path in the newly
     * selected book's tree.
     */
    public void setFihristTreeOfSelectedBook(TreeNode fihristTreeRoot) {
        this.fihristTreeRoot = fihristTreeRoot;
    }
}
