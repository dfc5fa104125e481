/*
 * Shows words as upper-cased cards and opens a dialog with a word's definition on tap. A
 * definition already held on the Word object is shown at once. Otherwise it is read from the
 * database on a new thread, stored back into the Word, and shown through runOnUiThread, so later
 * taps on the same word skip the lookup.
 */
package com.zenlario.risaleinur.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.model.Word;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class WordRVAdapter extends RecyclerView.Adapter<WordRVAdapter.WordViewHolder> {

    List<Word> wordList;
    /**
     * Must be an Activity: the click handler casts it to run code on the UI thread, and the dialog
     * is built on it.
     */
    Context context;

    public WordRVAdapter (List<Word> wordList, Context context){
        this.wordList=wordList;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return wordList.size();
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_word, viewGroup, false);
        WordViewHolder pvh=new  WordViewHolder(v);
        return pvh;
    }

    public static class WordViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView fullWord;

        public WordViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.wordCV);
            fullWord=(TextView)itemView.findViewById(R.id.fullWord);
        }
    }

    @Override
    public void onBindViewHolder(WordViewHolder wordViewHolder, int i) {
        Word w =wordList.get(i);
        wordViewHolder.fullWord.setText(w.fullWord.toUpperCase());
        wordViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null and empty both count as not loaded, so a word whose stored definition is
                // empty is looked up again on each tap.
                if (w.definition!=null && w.definition.length()!=0){
                    showDefinitionDialog(w.fullWord,w.definition);
                }
                else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Writing into the Word caches the definition in the adapter's list;
                            // the dialog itself must then be shown back on the UI thread.
                            w.definition=App.getDatabase().wordDao().getDefinitionOfWord(w.id);
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDefinitionDialog(w.fullWord,w.definition);
                                }
                            });

                        }
                    }).start();
                }
            }
        });

    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * The title is upper-cased to match the card text, and the definition is passed as the message
     * unchanged.
     */
    public void showDefinitionDialog (String fullWord,String definition){
        MaterialAlertDialogBuilder  builder =new MaterialAlertDialogBuilder(context, R.style.Theme_MyApp_Dialog_Alert);
        builder.setMessage(definition)
                .setTitle(fullWord.toUpperCase());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
