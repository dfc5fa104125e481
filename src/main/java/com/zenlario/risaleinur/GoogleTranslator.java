/*
 * Drives a hidden, JavaScript-enabled WebView on the Google Translate web page to look up words
 * and hand the results to BookMergedWebReadActivity. The constructor loads a sample translation
 * page. When that load finishes in the Blank state, readJsResponseInWebView polls a script that
 * collects the CSS class names of the result spans, and onFirstInitResponse stores them and moves
 * the state to Ready. fetchGoogleTranslationsAndShow then shows the progress dialog and loads a
 * translate URL, which switches the state to Processing. The next finished page triggers a script
 * that reads the text of elements with those class names, and onTranslateResponse splits that text
 * into meanings and shows them.
 */
package com.zenlario.risaleinur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.model.Word;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class GoogleTranslator {

    /**
     * Holds one lookup: the word plus the source and target language codes. equals compares only
     * those three fields, never response.
     */
    class GoogleTranslateRequest {
        public String word, langCode, toWhichLangCode, response;

        public GoogleTranslateRequest(String _word, String langCode, String _toWhichLangCode) {
            word = _word;
            this.langCode = langCode;
            toWhichLangCode = _toWhichLangCode;
            response="";
        }
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof GoogleTranslateRequest))
                return false;
            GoogleTranslateRequest req=(GoogleTranslateRequest)o;
            return (word.equals(req.word) && langCode.equals(req.langCode) && toWhichLangCode.equals(req.toWhichLangCode));
        }
        @Override
        public String toString(){return word+"/"+langCode+"/"+toWhichLangCode;}
    }
    /**
     * Only Ready lets fetchGoogleTranslate start a load. Blank becomes Ready once class names are
     * read, Ready becomes Processing on each accepted request, and Processing returns to Ready on
     * a usable translation.
     */
    enum PageState {
        Blank, //just loaded.
        Ready, //no more req is being waited.
        Processing //a req-response cycle is not yet finished - need to wait.
    }
    PageState currentState;
    GoogleTranslateRequest currentRequest;
    ProgressDialog lugatProgressDialog; //shown while a translation is being fetched.

    public interface GoogleTranslateResponseListener {
        void onTranslateResponse(String response);
        void onFirstInitResponse(String response);
    }
    /**
     * These tags choose both the script readJsResponseInWebView runs and the listener method that
     * gets its result; any other string yields an empty script.
     */
    final String QUERY_GET_OBFUSCATED_CLASSNAMES="QUERY_GET_OBFUSCATED_CLASSNAMES";
    final String QUERY_GET_TRANSLATIONS="QUERY_GET_TRANSLATIONS";

    BookMergedWebReadActivity parentActivity;
    WebView translationHiddenWV;
    /**
     * Holds the '/'-separated class names read from the first page, which are spliced into the
     * translation script; only a non-empty value moves the state to Ready.
     */
    String obfuscatedClassNames;
    GoogleTranslateResponseListener googleListener;
    String prevResponse;
    /**
     * Posts to the UI thread so it can be called from WebView and Handler callbacks; the null and
     * isShowing checks make a second call do nothing.
     */
    void dismissProgressDialog(){
        parentActivity.runOnUiThread(()->{
            if(lugatProgressDialog!=null && lugatProgressDialog.isShowing())
                lugatProgressDialog.dismiss();
        });
    }
    private boolean isRedirected;
    /**
     * Holds the last URL routed through shouldOverrideUrlLoading; onPageFinished ignores a
     * finished load with this URL, and onTranslateResponse clears it to "".
     */
    private String prevUrl;

    /**
     * The cast means any Activity other than BookMergedWebReadActivity throws ClassCastException.
     * Setup runs inside runOnUiThread, so if this is called off the UI thread, currentState may
     * still be null when the first request arrives; such a request then fails the Ready check and
     * is dropped.
     */
    public GoogleTranslator(Activity _parent) {
        parentActivity = (BookMergedWebReadActivity) _parent;
        parentActivity.runOnUiThread(()-> {
           translationHiddenWV=new LollipopFixedWebView(_parent);
            translationHiddenWV.getSettings().setJavaScriptEnabled(true);
            initResponseListener();
            // Loads a fixed en-to-tr page so that result spans exist for the class-name script.
            // currentState is set to Blank after loadUrl, but onPageFinished arrives later on this
            // same thread and so sees Blank.
            translationHiddenWV.loadUrl("https://translate.google.com.tr/?sl=en&tl=tr&text=hello&op=translate");
            currentState = PageState.Blank;
            lugatProgressDialog = new ProgressDialog(parentActivity, 0);
            lugatProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resetTranslationWebView();
                        }
                    });
            lugatProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resetTranslationWebView();
                }
            });
            // No dimming and no title, placed at the top centre 20 pixels down, so the reading
            // page stays visible under the dialog.
            lugatProgressDialog.getWindow().setDimAmount(0);
            lugatProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lugatProgressDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lugatProgressDialog.getWindow().getAttributes().y = 20;
            lugatProgressDialog.setMessage(parentActivity.getString(R.string.translate)+" (Google Translate)");
        });
    }

    void resetTranslationWebView()
    {
    }
    void initResponseListener()
    {
        translationHiddenWV.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skips a finish callback for the URL that was just routed through
                // shouldOverrideUrlLoading.
                if(!url.equals(prevUrl)) {
                    Log.d("FETCHTRANSLATE", "onPageFinished " + url+" currentState="+currentState);
                    // In Blank, the first page is done and the class names are read; in
                    // Processing, the translation page is read; in Ready nothing happens. 40
                    // retries at 500 ms give about 20 seconds.
                    if (currentState == PageState.Blank) {
                        //means we only loaded the page for the first time.
                        readJsResponseInWebView(40, QUERY_GET_OBFUSCATED_CLASSNAMES);
                    } else if (currentState == PageState.Processing) {
                        Log.d("FETCHTRANSLATE","TRANSLATE PAGE LOADED: "+url);
                        readJsResponseInWebView(40, QUERY_GET_TRANSLATIONS);
                    }
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside the hidden WebView and records the URL.
                view.loadUrl(url);
                prevUrl=url;
                return true;
            }
        });
        googleListener=new GoogleTranslateResponseListener() {
            @Override
            public void onTranslateResponse(String response) {
                // Ignores the text when the lugat dialog is already visible, or when it is "null"
                // or only underscores and whitespace; in that case the state is not changed.
                if (!parentActivity.isLugatDialogVisible &&
                        !response.equals("null") && response.replace("_","").trim().length()!=0) {
                    Log.d("FETCHTRANSLATE", "onTranslateResponse successful  = " + response);
                    prevUrl="";
                    currentState = PageState.Ready;
                    ArrayList<String> possibleMeanings = new ArrayList<>();
                    // Splits on runs of underscores, drops empty pieces and duplicates, and keeps
                    // first-seen order. For example, "__a__b__a" gives [a, b].
                    for (String splittedWord : TextUtils.split(response, "_+")) {
                        if (!TextUtils.isEmpty(splittedWord) && !possibleMeanings.contains(splittedWord)) {
                            possibleMeanings.add(splittedWord);
                        }
                    }
                    Word wordToShow = new Word(currentRequest.word, currentRequest.word, null, currentRequest.langCode, 0);
                    // A single meaning becomes the Word's definition and the list is emptied. With
                    // several meanings, definition stays null and all of them go as the choice
                    // list.
                    if (possibleMeanings.size() == 1) {
                        wordToShow.definition = possibleMeanings.remove(0);
                    }
                    parentActivity.runOnUiThread(() -> {
                        parentActivity.showLugatDefinition(wordToShow, possibleMeanings, true, false);
                        dismissProgressDialog();
                        resetTranslationWebView();
                    });
                }else {
                    Log.d("FETCHTRANSLATE", "onTranslateResponse failed = " + response);
                }
            }

            @Override
            public void onFirstInitResponse(String response) {
                // Unescapes the text and strips quotes. Empty class names leave the state in
                // Blank, so every later request is dropped.
                String _response = StringEscapeUtils.unescapeJava(response);
                obfuscatedClassNames = _response.replace("\"","");
                if (!StringUtils.isEmpty(obfuscatedClassNames)) {
                    Log.d("FETCHTRANSLATE","EMPTY TRANSLATE PAGE LOADED on prepareUI()");
                    currentState = PageState.Ready;
                } else {
                    Log.d("FETCHTRANSLATE","Obfuscated class names not obtained");
                }
            }
        };
    }
    public void fetchGoogleTranslate(GoogleTranslateRequest req) {
        Log.d("FETCHTRANSLATE","fetchGoogleTranslate "+req);
        // The %s slots take the language codes and the word exactly as given.
        String urlForWebView= String.format("https://translate.google.com.tr/#view=home&op=translate&sl=%s&tl=%s&text=%s", req.langCode,req.toWhichLangCode,req.word);
        parentActivity.runOnUiThread(()-> {
            // The state check and the switch to Processing run on the UI thread just before
            // loadUrl. A request arriving in Blank or Processing is only logged.
            if(currentState==PageState.Ready) {
                currentRequest = req;
                currentState = PageState.Processing;
                translationHiddenWV.loadUrl(urlForWebView);
            }
            else
                Log.d("FETCHTRANSLATE","currentState= "+currentState+" is not ready dropping req: "+req);
        });
    }

    //runs the JS query on the hidden page every 500 ms until it answers or trialCount runs out.
    void readJsResponseInWebView(int trialCount, String query)
    {
        // Each attempt waits 500 ms before running its script.
        new Handler().postDelayed(()-> {
            // The class-name script joins the non-empty class names of spans whose text matches
            // 'Merhaba' as val + '/' + total. Classes x then y give "y/x/": reversed, with a
            // trailing slash. The translation script splits that string on '/', reads the
            // innerText of each class's elements joined by '__', and joins the per-class results
            // by '__' too. The empty name from the trailing slash contributes "".
            String urlForJSQuery = query.equals(QUERY_GET_OBFUSCATED_CLASSNAMES) ? "function contains(elementType,textToSeek) {\n" +
                    "  var elements = document.querySelectorAll(elementType);\n" +
                    "  return [].filter.call(elements, function(element) {\n" +
                    "    return RegExp(textToSeek).test(element.textContent);\n" +
                    "  });\n" +
                    "} contains(\'span\',\'Merhaba\')\n" +
                    ".reduce(function(total, val, index) { \n" +
                    "return val.className.length >0 ? val.className + \'/\' + total : total; \n" +
                    "}, \'\');" :
                    query.equals(QUERY_GET_TRANSLATIONS) ? "function translate(idname) { return " +
                    "Array.prototype.slice.call(document.getElementsByClassName(idname))\n" +
                    ".map(function(x) { return x.innerText})\n" +
                    ".reduce(function(total, val, index) { \n" +
                    "return val + \'__\' + total; \n" +
                    "}, \'\'); } \'"+obfuscatedClassNames+"\'.split(\'/\')\n" +
                    ".reduce(function(total, val, index) { \n" +
                    "return translate(val) + '__'+ total; }, \'\');" : "";
            BookMergedWebReadActivity.evalJS(translationHiddenWV, urlForJSQuery, s -> {
                // Unescapes Java escapes and strips double quotes before the same emptiness test
                // that onTranslateResponse repeats.
                String response = StringEscapeUtils.unescapeJava(s).replace("\"", "");
                if (!response.equals("null") && response.replace("_","").trim().length()!=0) {
                    if (query.equals(QUERY_GET_OBFUSCATED_CLASSNAMES)) {
                        googleListener.onFirstInitResponse(response);
                    } else if (query.equals(QUERY_GET_TRANSLATIONS)) {
                        googleListener.onTranslateResponse(response);
                    }
                } else {
                    // Retries with one fewer trial, so a start of 40 allows 41 attempts. When no
                    // attempt gives usable text, the progress dialog is dismissed and the state is
                    // left unchanged.
                    if(trialCount>0) {
                        Log.d("FETCHTRANSLATE", "trial " + trialCount+",RESPONSE IS NULL, TRYING AGAIN");
                        readJsResponseInWebView(trialCount - 1, query);
                    }else {
                        Log.d("FETCHTRANSLATE", "RESPONSE IS NULL, NO CONNECTION, DROPPING REQUEST");
                        resetTranslationWebView();
                        dismissProgressDialog();
                    }
                }
            });
        }, 500);
    }

    /**
     * Does nothing unless the page is Ready and no lugat dialog is showing. The progress dialog is
     * shown on the UI thread before the request is built.
     */
    public void fetchGoogleTranslationsAndShow(String word, String langCodeSl, String langCodeTl) {
        if(currentState==PageState.Ready && !parentActivity.isLugatDialogVisible) {
            Log.d("FETCHTRANSLATE", "fetchGoogleTranslationsAndShow " + word);
            parentActivity.runOnUiThread(() -> {
            if (lugatProgressDialog != null && !lugatProgressDialog.isShowing()) {
                lugatProgressDialog.show();
            }
          });
            resetTranslationWebView();
            GoogleTranslateRequest req = new GoogleTranslateRequest(word, langCodeSl, langCodeTl);
            fetchGoogleTranslate(req);
            if (!req.equals(currentRequest)) {
                fetchGoogleTranslate(req);
            } else {
                Log.d("FETCHTRANSLATE", "prev req. repeated directly showing prev. result " + prevResponse);
                googleListener.onTranslateResponse(currentRequest.response);
            }
        }
    }
}
