/*
 * Lists audiobooks by common book id, one card per id, with the title taken from BooksService.
 * Tapping a card's download button asks the owning DownloadFilesActivity to show the
 * language-choice dialog for that id. For this reason the constructor accepts only that activity
 * type and throws IllegalArgumentException for any other context.
 */
package com.zenlario.risaleinur.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.DownloadFilesActivity;
import com.zenlario.risaleinur.service.BooksService;

import java.util.List;

public class AudioBookNamesRVAdapter extends RecyclerView.Adapter<AudioBookNamesRVAdapter.BookViewHolder> {
	List<String> commonBookIdsList;
	DownloadFilesActivity parentActivity;
	boolean audioBookFound = false;

	public AudioBookNamesRVAdapter(List<String> commonBookIdsList, Context context){
		this.commonBookIdsList = commonBookIdsList;
		if(context instanceof DownloadFilesActivity){
			// Kept as the concrete activity type so click handlers can call
			// showAudioBookLangsDialog directly and use it as the Context for drawables.
			this.parentActivity = (DownloadFilesActivity) context;
		} else {
			throw new IllegalArgumentException("context should be DownloadFilesActivity");
		}
	}

	@Override
	public int getItemCount() {
		return commonBookIdsList.size();
	}

	@Override
	public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_audiobookcommonname, viewGroup, false);
		return new BookViewHolder(view);
	}

	@Override
	public void onBindViewHolder(BookViewHolder holder, int i) {
		// The id is used both to look up the displayed name and, captured by the click listener,
		// to open the dialog for this row's own book.
		String commonBookId = commonBookIdsList.get(i);

		holder.bookName.setText(BooksService.getInstance().getBookNameByCommonId(commonBookId));

		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentActivity.showAudioBookLangsDialog(commonBookId);
			}
		});
		holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
				AppCompatResources.getDrawable(parentActivity, R.drawable.download), null, null, null);
		// Set on every bind, so a recycled holder always shows the button with its download icon.
		holder.downloadButton.setVisibility(View.VISIBLE);

	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	public static class BookViewHolder extends RecyclerView.ViewHolder {
		CardView cv;
		TextView bookName;
		TextView bookDetail;
		Button downloadButton;

		/**
		 * Resolves the row's views once per inflated layout; binds then only change text, icon and
		 * listener.
		 */
		public BookViewHolder(View itemView) {
			super(itemView);
			cv = (CardView) itemView.findViewById(R.id.audioBookCV);
			bookName = (TextView) itemView.findViewById(R.id.audioBookNameTV);
			bookDetail = (TextView) itemView.findViewById(R.id.audioBookDetailsTV);
			downloadButton = (Button) itemView.findViewById(R.id.downloadAudioBookButton);
		}
	}
}
