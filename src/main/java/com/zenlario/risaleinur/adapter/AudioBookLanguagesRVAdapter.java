/*
 * Lists the language editions of an audiobook as cards, each offering a download button when
 * AudioBookFilesService finds no files for its unique book id and a delete button otherwise. The
 * constructor accepts only a DownloadFilesActivity, because download choices are passed back to
 * that activity's downloadAudioBook with a boolean that picks SD card (true) or device storage
 * (false). When SD card paths exist and SD free space is above -1, a dialog showing free and total
 * space lets the user choose the target. Otherwise the download goes straight to the device. The
 * caller-set audioBookFound flag highlights the first card.
 */
package com.zenlario.risaleinur.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.activity.DownloadFilesActivity;
import com.zenlario.risaleinur.model.AudioBook;
import com.zenlario.risaleinur.service.AudioBookFilesService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class AudioBookLanguagesRVAdapter extends RecyclerView.Adapter<AudioBookLanguagesRVAdapter.BookViewHolder> {

	/**
	 * Backing list: row i shows audioBookList.get(i), and its size is the item count.
	 */
	List<AudioBook> audioBookList;
	/**
	 * Stored only after the constructor has checked its type, so the casts to
	 * DownloadFilesActivity in the click handlers hold.
	 */
	Context context;
	/**
	 * Read on every bind: when true, row 0 gets the highlight color, so a change shows once rows
	 * are rebound.
	 */
	boolean audioBookFound = false;

	public AudioBookLanguagesRVAdapter(List<AudioBook> audioBookList, Context context){
		this.audioBookList = audioBookList;
		// Any other context is rejected with IllegalArgumentException rather than failing later
		// inside a click handler.
		if(context instanceof DownloadFilesActivity){
			this.context = context;
		} else {
			throw new IllegalArgumentException("context should be DownloadFilesActivity");
		}
	}

	@Override
	public int getItemCount() {
		return audioBookList.size();
	}

	@Override
	public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_audiobook_language, viewGroup, false);
		return new BookViewHolder(view);
	}

	@Override
	public void onBindViewHolder(BookViewHolder holder, int i) {
		final AudioBook ab = audioBookList.get(i);

		// Recycled holders may still carry the row-0 highlight, so every other row is reset to the
		// default color captured when its holder was created.
		if (isAudioBookFound() && i == 0) {
			holder.cv.setCardBackgroundColor(context.getResources().getColor(R.color.risaleBackgroundColor));
		} else {
			holder.cv.setCardBackgroundColor(holder.defaultCardBackgroundColor);
		}

		holder.bookLang.setText(Utils.getLangName(ab.getLangCode(), context));
		holder.bookDetail.setText(ab.getTotalDownloadSizeDisplay());
		// Both branches set listener, icon, visibility and status text, because a recycled holder
		// may have shown the other state before.
		if (!AudioBookFilesService.isAudioBookFilesFound(ab.getUniqueBookId())) {
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askDownloadLocationAndDownloadAudioBook(ab);
				}
			});
			holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
					AppCompatResources.getDrawable(context, R.drawable.download), null, null, null);
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.GONE);
			holder.bookFound.setText(R.string.downloadable);
		} else {
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tries the true variant first and tries false only if that returns false; the
					// toast and refresh happen only when one of the two calls reports success.
					if(AudioBookFilesService.deleteAudioBookFiles(ab.getUniqueBookId(), true) ||
							AudioBookFilesService.deleteAudioBookFiles(ab.getUniqueBookId(), false)){
						Toast.makeText(context, context.getString(R.string.deleted) + " : " + holder.bookLang.getText() + " / " + holder.bookDetail.getText(), Toast.LENGTH_LONG).show();
						// Rebinds every row, so this card re-checks whether its files exist and
						// switches its buttons accordingly.
						notifyDataSetChanged();
					}
				}
			});
			holder.deleteButton.setCompoundDrawablesWithIntrinsicBounds(
					AppCompatResources.getDrawable(context, R.drawable.delete), null, null, null);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.GONE);
			holder.bookFound.setText(R.string.downloaded);
		}

	}

	/**
	 * Chooses the storage target. With no SD card paths, or an SD free-space value of -1 or less,
	 * it downloads to the device without asking; otherwise it shows a two-item dialog.
	 */
	private void askDownloadLocationAndDownloadAudioBook(final AudioBook ab) {
		if(AudioBookFilesService.getSdCardPaths(context, false) == null || AudioBookFilesService.getMegabytesAvailable(true) <= -1){
			((DownloadFilesActivity)context).downloadAudioBook(ab, false);
		} else {
			// Two %s slots, filled with free space and then total space, each turned from
			// megabytes into a display string by getMemorySpaceWithUnits.
			String storageInfoFormat = "(" + context.getString(R.string.freememory) + ": %s / " + context.getString(R.string.totalmemory) + ": %s)";

			String sdCardStorageInfo = String.format(storageInfoFormat, AudioBookFilesService.getMemorySpaceWithUnits(AudioBookFilesService.getMegabytesAvailable(true)),
					AudioBookFilesService.getMemorySpaceWithUnits(AudioBookFilesService.getMegabytesTotal(true)));

			String phoneStorageInfo = String.format(storageInfoFormat,
					AudioBookFilesService.getMemorySpaceWithUnits(AudioBookFilesService.getMegabytesAvailable(false)),
					AudioBookFilesService.getMemorySpaceWithUnits(AudioBookFilesService.getMegabytesTotal(false)));

			// Item order is part of the contract with the switch below: index 0 is the SD card and
			// index 1 is the device.
			String[] items = {context.getString(R.string.sdcard) + " " + sdCardStorageInfo, context.getString(R.string.device) + " " + phoneStorageInfo};

			new MaterialAlertDialogBuilder(context, R.style.Theme_MyApp_Dialog_Alert)
					.setTitle(R.string.download)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only indexes 0 and 1 exist: 0 passes true (SD card) and 1 passes
							// false (device); cancelling the dialog starts no download.
							switch (which) {
								case 0:
									// The 'which' argument contains the index position of the selected item
									((DownloadFilesActivity)context).downloadAudioBook(ab, true);
									break;
								case 1:
									((DownloadFilesActivity)context).downloadAudioBook(ab, false);
									break;
							}
						}
					})
					.setCancelable(true)
					.create().show();
		}
	}


	public boolean isAudioBookFound() {
		return audioBookFound;
	}

	public void setAudioBookFound(boolean audioBookFound) {
		this.audioBookFound = audioBookFound;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	/**
	 * Finds the row's views once per inflated layout, so binds reuse the references instead of
	 * searching the view tree again.
	 */
	public static class BookViewHolder extends RecyclerView.ViewHolder {
		CardView cv;
		ColorStateList defaultCardBackgroundColor;
		TextView bookLang;
		TextView bookDetail;
		TextView bookFound;
		Button deleteButton;
		Button downloadButton;

		public BookViewHolder(View itemView) {
			super(itemView);
			cv = (CardView) itemView.findViewById(R.id.audioBookCV);
			// Captured before any bind recolors the card, so onBindViewHolder can restore the
			// layout's original background on recycled holders.
			defaultCardBackgroundColor = cv.getCardBackgroundColor();
			bookLang = (TextView) itemView.findViewById(R.id.audioBookLangTV);
			bookDetail = (TextView) itemView.findViewById(R.id.audioBookDetailsTV);
			bookFound = (TextView) itemView.findViewById(R.id.audioBookFoundTV);
			deleteButton = (Button) itemView.findViewById(R.id.deleteAudioBookButton);
			downloadButton = (Button) itemView.findViewById(R.id.downloadAudioBookButton);
		}
	}
}
