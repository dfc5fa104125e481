/*
 * Wraps two Google Translate endpoints: text translation, requested asynchronously through
 * Retrofit, and spoken audio, played through one shared MediaPlayer. translate() sends the text
 * and language pair, parses the raw JSON body with Gson, and reports either a list of strings or a
 * failure to the listener. playTTS() plays short text from one audio URL. It passes text of 200
 * characters or more to playSplittedQueriesTTS(), which cuts it into word-aligned parts and chains
 * them by loading the next part in the completion listener. finish() releases the player; after
 * it, neither play method plays anything.
 */
package com.zenlario.risaleinur;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class GoogleTranslatorV2 {

    final String GOOGLE_API_BASE_URL = "https://translate.googleapis.com";
    final String GOOGLE_TTS_BASE_URL = "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob";
    GoogleTranslateApiService translateApiService;
    /**
     * The single player used by both play methods; every request resets it first, so starting one
     * cuts off whatever is playing. finish() sets it to null.
     */
    MediaPlayer ttsPlayer;

    public GoogleTranslatorV2() {
        // No converter factory is added, so the service can only return raw ResponseBody values,
        // and translate() reads and parses the JSON text itself.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(GOOGLE_API_BASE_URL).build();
        translateApiService = retrofit.create(GoogleTranslateApiService.class);
        ttsPlayer = new MediaPlayer();
    }

    public interface GoogleTranslateApiService {
        /**
         * The fixed parameters here, plus sl, tl and q, form the request; translate() expects a
         * JSON object back with sentences and dict arrays.
         */
        @GET("translate_a/single?client=gtx&dt=t&dt=bd&dj=1")
        Call<ResponseBody> getTranslation(@Query("sl") String sl, @Query("tl") String tl, @Query("q") String q);
    }

    /**
     * On success the list holds sentence translations first, then dictionary words, and has at
     * least one entry.
     */
    public interface GoogleTranslatorV2ResponseListener {
        void onTranslateSuccess(String sourceText, String sourceLang, String targetLang, List<String> translatedText);
        void onTranslateFail();
    }

    /**
     * Parts hold at most maximumQueryLength - 1 characters, and each ends with a space unless it
     * is a cut word. Example with a limit of 10 and the text "abc defgh ij": "abc" fits (3 + 1 <
     * 10) and becomes "abc "; adding "defgh" gives 9 + 1 = 10, so "abc " is closed. Then "defgh "
     * and "ij" form the second part, "defgh ij ".
     */
    public void playSplittedQueriesTTS(String query, final String tl, final int maximumQueryLength, final Context context){

        final List<String> splittedQueries = new ArrayList<>();
        int queryIndex = 0;
        String partialQuery = "";
        String[] splittedWords = query.split(" ");

        // The length check never ends the loop, because a part is always kept below the limit; the
        // loop ends once every word has been consumed.
        while (partialQuery.length()<  maximumQueryLength && queryIndex<splittedWords.length){

            String extendedQuery = partialQuery + splittedWords[queryIndex];
            // A word joins the part only while part, word and one more character stay below the
            // limit. Otherwise the part is closed and the same word starts the next one. A word
            // too long for a part of its own is cut: its first characters make a part.
            if(extendedQuery.length() + 1 >= maximumQueryLength){
                if(partialQuery.isEmpty()){
                    // Example with the limit of 200: a 450-character word gives a 198-character
                    // part, then another 198-character part, and its last 54 characters then join
                    // the next part like any other word.
                    partialQuery = splittedWords[queryIndex].substring(0, maximumQueryLength - 2);
                    splittedWords[queryIndex] = splittedWords[queryIndex].substring(maximumQueryLength - 2);
                }
                splittedQueries.add(partialQuery);
                partialQuery = "";
                // queryIndex is not advanced, so the same word, or the rest of a cut word, is
                // tried again against an empty part.
                continue;
            }

            partialQuery += splittedWords[queryIndex] + " ";
            queryIndex++;
        }

        // Keeps the last part, which no word closed.
        if(partialQuery.length()>0)splittedQueries.add(partialQuery);

        // build a TTS uri for each part
        final List<Uri> ttsUris = new ArrayList<>();
        for (String splittedQuery : splittedQueries){
            ttsUris.add(Uri.parse(GOOGLE_TTS_BASE_URL).buildUpon()
                    .appendQueryParameter("q", splittedQuery)
                    .appendQueryParameter("tl", tl).build());
        }

        try {
            if(ttsPlayer!=null){
                ttsPlayer.reset();
                ttsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Only the first URI is taken here; the rest stay in ttsUris for the completion
                // listener to consume in order. Text made only of spaces yields no parts, so
                // remove(0) throws, and the catch below just logs it.
                ttsPlayer.setDataSource(context, ttsUris.remove(0));
                // Playback begins only when the asynchronous prepare has finished.
                ttsPlayer.setOnPreparedListener(MediaPlayer::start);
                // Each finished part resets the player and prepares the next one; once the list is
                // empty the player stays reset and playback stops.
                ttsPlayer.setOnCompletionListener(mediaPlayer -> {
                    try {
                        mediaPlayer.reset();
                        if(ttsUris.size()>0){
                            mediaPlayer.setDataSource(context, ttsUris.remove(0) );
                            mediaPlayer.prepareAsync();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });
                ttsPlayer.prepareAsync();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void playTTS(String query, String tl, Context context){

        int maximumQueryLength = 200;
        // Text under 200 characters goes out as one request; anything longer is split into parts
        // below that limit.
        if(query.length()<maximumQueryLength){

            try {

                Uri uri = Uri.parse(GOOGLE_TTS_BASE_URL).buildUpon()
                        .appendQueryParameter("q", query).appendQueryParameter("tl", tl).build();

                // After finish() the player is null and the request is skipped without notice.
                if(ttsPlayer!=null){
                    ttsPlayer.reset();
                    ttsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    ttsPlayer.setDataSource(context, uri);
                    ttsPlayer.setOnPreparedListener(MediaPlayer::start);
                    // the parts of an earlier long text are not played after this one
                    ttsPlayer.setOnCompletionListener(null);
                    ttsPlayer.prepareAsync();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            playSplittedQueriesTTS(query, tl, maximumQueryLength, context);
        }
    }

    public void translate(final String query, final String sourceLang, final String targetLang, final GoogleTranslatorV2ResponseListener googleTranslatorV2ResponseListener){
        // With no listener there is nowhere to report the result, so no request is sent.
        if(googleTranslatorV2ResponseListener==null)return;

        Log.d("FETCHTRANSLATE", String.format("fetchGoogleTranslateApi %s->%s : %s",sourceLang, targetLang, query));
        // enqueue returns at once; one of the two callbacks below reports to the listener later.
        translateApiService.getTranslation(sourceLang, targetLang, query).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                List<String> fetchedTranslations = new ArrayList<>();
                // A non-success status or a missing body counts as a failure.
                if(response.isSuccessful() && response.body()!=null){

                    try {
                        // parse response here
                        JsonObject translatorResponse = new Gson().fromJson(response.body().string(), JsonObject.class );
                        Log.d("FETCHTRANSLATE", "response="+translatorResponse.toString());

                        // parse fetched translation
                        JsonArray sentences = translatorResponse.getAsJsonArray("sentences");
                        if (sentences!=null){
                            for (JsonElement sentence : sentences){
                                // Each sentence object adds its trans text, in response order.
                                fetchedTranslations.add(sentence.getAsJsonObject().get("trans").getAsString());
                            }
                        }
                        // parse word suggestions
                        try {
                            JsonArray dict = translatorResponse.getAsJsonArray("dict");
                            if(dict!=null){
                                for(JsonElement suggestionDict : dict){
                                    JsonObject dictEntry = suggestionDict.getAsJsonObject();

                                    if(dictEntry!=null){
                                        JsonArray entries = dictEntry.getAsJsonArray("entry");

                                        if(entries!=null){
                                            for(JsonElement entry : entries){
                                                JsonObject entryObject = entry.getAsJsonObject();
                                                if(entryObject!=null){
                                                    fetchedTranslations.add(entryObject.get("word").getAsString());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Success needs at least one string from either section; a response with
                        // neither reports failure.
                        if(fetchedTranslations.size()>0) googleTranslatorV2ResponseListener.onTranslateSuccess(query, sourceLang, targetLang, fetchedTranslations);
                        else googleTranslatorV2ResponseListener.onTranslateFail();
                    } catch (IOException e) {
                        e.printStackTrace();
                        googleTranslatorV2ResponseListener.onTranslateFail();
                    }
                }
                else googleTranslatorV2ResponseListener.onTranslateFail();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors and other cases where no response arrives end here.
                googleTranslatorV2ResponseListener.onTranslateFail();
            }
        });
    }


    /**
     * Releases the player's resources; the play methods then skip playback because the player is
     * null.
     */
    public void finish(){
        ttsPlayer.release();
        ttsPlayer = null;
    }
}
