/*
 * Shows the bookshelf as expandable groups, each BookshelfGroup holding Book children, on top of
 * the thoughtbot multi-type expandable RecyclerView adapter. Child rows show the original and
 * localized names, a new label, a cover loaded by Picasso from the app assets, and a favorite star
 * whose changes go to the BookshelfListener. Tapping a row opens BookMergedWebReadActivity for
 * that book in SHOW_LAST_READ_MODE. Group headers rotate an arrow on expand and collapse, and
 * toggleGroup lets callers open or close a group by language code. setBookshelfListener must be
 * called before the user toggles a star, since the listener is invoked directly.
 */
package com.zenlario.risaleinur.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.model.Book;
import com.zenlario.risaleinur.model.BookshelfGroup;
import com.squareup.picasso.Picasso;
import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public class BookshelfRVAdapter extends MultiTypeExpandableRecyclerViewAdapter<BookshelfRVAdapter.BookshelfGroupViewHolder, BookshelfRVAdapter.BookViewHolder> {

	/**
	 * Receives every user change of a favorite star, with the book id and the new checked state.
	 */
	BookshelfListener bookshelfListener;
	Context context;
	/**
	 * The same list given to the superclass, kept so toggleGroup can search the groups by language
	 * code.
	 */
	List<BookshelfGroup> groups;

	public BookshelfRVAdapter(Context context, List<BookshelfGroup> groups) {
		super(groups);
		this.context = context;
		this.groups = groups;
	}

	@Override
	public BookshelfGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bookshelf, parent, false);
		return new BookshelfGroupViewHolder(v);
	}

	@Override
	public BookViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book, parent, false);
		return new BookViewHolder(v);
	}

	@Override
	public void onBindChildViewHolder(BookViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
		// The group's items are Book instances, and childIndex selects this row's book.
		final Book book = (Book) group.getItems().get(childIndex);
		holder.bookNameOriginal.setText(Utils.getOriginalBookName(book.getBookId()));
		holder.bookNameTranslation.setText(Utils.getLocalizedBookName(book.getBookId()));
		holder.bookNewLabel.setVisibility(book.isNew() ? View.VISIBLE : View.GONE);
		// The asset path is built from the book's photo id. RGB_565 stores two bytes per pixel
		// instead of four, halving the cover bitmap's memory.
		Picasso.get()
				.load("file:///android_asset/comparative/bookPhotos/" + book.getPhotoId() + ".png")
				.config(Bitmap.Config.RGB_565)
				.into(holder.bookPhoto);

		// first we dont register onCheckedChange listener
		holder.favoriteToggleButton.setOnCheckedChangeListener(null);
		// Then toggle
		holder.favoriteToggleButton.setChecked(book.isFavorite());
		// Picks the filled or outlined star from the favorite flag at bind time.
		holder.favoriteToggleButton.setBackgroundDrawable(
				AppCompatResources.getDrawable(App.getContext(),
						book.isFavorite() ? R.drawable.star_golden : R.drawable.star_border_golden));
		// Then we register onCheckedChange listener again
		holder.favoriteToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> bookshelfListener.onFavoriteCheckChanged(book.getBookId(), isChecked));

		// Built with the application context and FLAG_ACTIVITY_NEW_TASK, so the start does not
		// depend on the held Context being an activity; the extras carry the book id and the start
		// mode.
		holder.bookRowLL.setOnClickListener(v -> {
			Intent intent = new Intent(context.getApplicationContext(), BookMergedWebReadActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("bookId", book.getBookId());
			intent.putExtra("START_INTENT_MODE", "SHOW_LAST_READ_MODE");
			context.startActivity(intent);
		});
	}

	@Override
	public void onBindGroupViewHolder(BookshelfGroupViewHolder holder, int flatPosition, ExpandableGroup group) {
		holder.setGroup((BookshelfGroup) group);
	}

	@Override
	public int getGroupViewType(int position, ExpandableGroup group) {
		return super.getGroupViewType(position, group);
	}

	/**
	 * Acts only when the requested state differs from the current one, since the superclass
	 * toggleGroup flips the state; asking to expand an already expanded group does nothing. It
	 * stops at the first group whose language code matches, skips groups with a null code, and
	 * changes nothing for an unknown code.
	 */
	public void toggleGroup(String langcode, boolean willBeExpanded) {
		for(BookshelfGroup group : groups){
			if(group.getLangCode() != null && group.getLangCode().equals(langcode)) {
				if(willBeExpanded){
					if(!super.isGroupExpanded(group)){
						super.toggleGroup(group);
					}
				} else {
					if(super.isGroupExpanded(group)){
						super.toggleGroup(group);
					}
				}
				break;
			}
		}
	}

	public static class BookshelfGroupViewHolder extends GroupViewHolder {

		/**
		 * Set on each bind, so the holder knows which group its title belongs to.
		 */
		BookshelfGroup group;
		private final TextView titleTV;
		private final ImageView arrowIV;

		public BookshelfGroupViewHolder(View itemView) {
			super(itemView);
			titleTV = (TextView) itemView.findViewById(R.id.bookshelfTitleTV);
			arrowIV = (ImageView) itemView.findViewById(R.id.arrowIV);

			// TEXT_DIRECTION_LOCALE exists only from API 17, so older devices keep the default
			// text direction.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				titleTV.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			}
		}

		public void setGroup(BookshelfGroup group) {
			this.group = group;
			titleTV.setText(group.getTitle());
		}

		/**
		 * Starts the arrow rotation before the superclass expands the group's children.
		 */
		@Override
		public void expand() {
			animateExpand();
			super.expand();
		}

		@Override
		public void collapse() {
			animateCollapse();
			super.collapse();
		}

		/**
		 * Rotates the arrow about its center from 360 to 180 degrees over 600 ms, and setFillAfter
		 * keeps it at 180 afterwards. animateCollapse runs the reverse, from 180 back to 360.
		 */
		private void animateExpand() {
			RotateAnimation rotate =
					new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setFillAfter(true);
			arrowIV.setAnimation(rotate);
			arrowIV.animate();
		}

		private void animateCollapse() {
			RotateAnimation rotate =
					new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setFillAfter(true);
			arrowIV.setAnimation(rotate);
			arrowIV.animate();
		}
	}

	public static class BookViewHolder extends ChildViewHolder {

		ConstraintLayout bookRowLL;
		TextView bookNameOriginal;
		TextView bookNameTranslation;
		TextView bookNewLabel;
		ImageView bookPhoto;
		Button downloadAudioBookButton;
		ToggleButton favoriteToggleButton;

		/**
		 * Resolves the child row's views once per inflated layout for reuse on every bind.
		 */
		public BookViewHolder(View itemView) {
			super(itemView);
			bookRowLL = itemView.findViewById(R.id.bookRowLL);
			bookNameOriginal = (TextView) itemView.findViewById(R.id.book_name_original);
			bookNameTranslation = (TextView) itemView.findViewById(R.id.book_name_translation);
			bookNewLabel = (TextView) itemView.findViewById(R.id.book_new_label);
			bookPhoto = (ImageView) itemView.findViewById(R.id.book_photo);
			downloadAudioBookButton = (Button) itemView.findViewById(R.id.downloadAudioBookButton);
			favoriteToggleButton = (ToggleButton) itemView.findViewById(R.id.favoriteToggleButton);
		}

	}

	/**
	 * Implemented by the screen that owns the bookshelf to persist or react to favorite changes.
	 */
	public interface BookshelfListener{
		void onFavoriteCheckChanged(String bookId, boolean isChecked);
	}

	public void setBookshelfListener(BookshelfListener bookshelfListener){
		this.bookshelfListener = bookshelfListener;
	}
}
