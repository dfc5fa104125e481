/*
 * Shows a list of background images as tappable cards and keeps track of one chosen row. Each
 * bound card loads its thumbnail through Picasso, or shows the placeholder when the row has no
 * URL. Tapping a card stores its position in selectedIndex and asks the list to rebind the old and
 * new rows. Binding then shows the selection overlay only on the row whose position equals
 * selectedIndex. Callers read the choice through getSelectedIndex or getSelectedVecizeBackground.
 */
package com.zenlario.risaleinur.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.model.VecizeBackground;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VecizeBackgroundRVAdapter extends RecyclerView.Adapter<VecizeBackgroundRVAdapter.VecizeBackgroundViewHolder> {

    List<VecizeBackground> bgList;
    Context context;
    /**
     * -1 means no card has been picked yet; any other value is a position in bgList.
     */
    public int selectedIndex=-1;

    public VecizeBackgroundRVAdapter (List<VecizeBackground> bgList,Context context){
        this.bgList=bgList;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return bgList.size();
    }

    public int getSelectedIndex (){
        return selectedIndex;
    }
    /**
     * Precondition: a card has been tapped. While selectedIndex is still -1, bgList.get throws
     * IndexOutOfBoundsException.
     */
    public VecizeBackground getSelectedVecizeBackground (){
        return bgList.get(selectedIndex);
    }

    @Override
    public VecizeBackgroundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_vecizebg, viewGroup, false);
        VecizeBackgroundViewHolder pvh=new  VecizeBackgroundViewHolder(v);
        return pvh;
    }

    public static class VecizeBackgroundViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        ImageView bgPhoto;

        public VecizeBackgroundViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            bgPhoto=(ImageView)itemView.findViewById(R.id.bgPhoto);

        }
    }

    @Override
    public void onBindViewHolder(VecizeBackgroundViewHolder vecizeBackgroundViewHolder, final int position) {
        final VecizeBackground bg =bgList.get(position);
        // Rows without a thumbnail URL skip the Picasso load: the holder's earlier load is
        // cancelled and the placeholder shown instead of the picture it had.
        if (bg.getThumbnailUrl()!=null){
            // fit() waits for the ImageView to be measured and resizes the image to it; the
            // placeholder shows until the load finishes.
            Picasso.get().load(bg.getThumbnailUrl())
                    .fit()
                    .placeholder(R.drawable.placeholder)
                    .into(vecizeBackgroundViewHolder.bgPhoto);
        }
        else {
            Picasso.get().cancelRequest(vecizeBackgroundViewHolder.bgPhoto);
            vecizeBackgroundViewHolder.bgPhoto.setImageResource(R.drawable.placeholder);
        }
        vecizeBackgroundViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previously chosen row is rebound first so its overlay turns off, then the
                // tapped row so its overlay turns on; e.g. moving from 2 to 5 refreshes rows 2 and
                // 5 only.
                notifyItemChanged(selectedIndex);
                selectedIndex=position;
                notifyItemChanged(selectedIndex);
            }
        });
        // Visibility is set in both branches because holders are reused, and a holder that showed
        // the overlay for another row would otherwise keep it.
        if (selectedIndex==position)
            vecizeBackgroundViewHolder.cv.findViewById(R.id.selectedOverlay).setVisibility(View.VISIBLE);
        else
            vecizeBackgroundViewHolder.cv.findViewById(R.id.selectedOverlay).setVisibility(View.GONE);
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
