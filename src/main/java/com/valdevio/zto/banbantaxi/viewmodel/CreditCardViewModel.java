/*
 * Fetches the passenger's card list into one shared static list and gives each card a bundled
 * image chosen from its display name. It then starts a download whose results replace those
 * images. It also deletes a card and sets the default card; setting the default marks that card
 * activated locally. Callers reach the single instance through getInstance, which also stores the
 * Activity that later calls use for resources, preferences and API requests. Each request reports
 * through a ResultCallback, and local failures come back under the request's service code with
 * error code 1000.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.Card;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditCardViewModel {
    private static CreditCardViewModel instance;
    /**
     * Static, yet reassigned by every constructor call. getCards hands out this same list object,
     * so callers see every later clear and refill.
     */
    private static ArrayList<Card> cards;
    /**
     * Set only by getInstance and read by the request and image methods. fetchCreditCards
     * dereferences it at once, so it throws NullPointerException if getInstance was never called.
     */
    private static Activity activity;
    private AppUtil imageDownloader;


    public CreditCardViewModel() {
        this.cards = new ArrayList<>();
        this.imageDownloader = new AppUtil();
    }

    /**
     * Sets activated on each card whose id matches and clears it on all others. If no card has
     * that id, every card ends up not activated.
     */
    private void markSelected(long id) {
        // 대표 신용카드 보이기 적용
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId() == id) cards.get(i).setActivated(true);
            else cards.get(i).setActivated(false);
        }
    }

    /**
     * The instance is created on the first call. Every call stores its Activity, so the latest
     * caller's Activity is used.
     */
    public static synchronized CreditCardViewModel getInstance(Activity activity) {
        if (instance == null) {
            instance = new CreditCardViewModel();
        }
        CreditCardViewModel.activity = activity;
        return instance;
    }

    /**
     * Uses the first keyword, in this order, that the card's display name contains. A name
     * containing both "KB" and "NH" gets the KB image because KB is checked first. A name matching
     * no keyword gets the default image. The position must be a valid index, and a null display
     * name throws NullPointerException.
     */
    private void loadCardImage(int position) {
        String name = cards.get(position).getDisplayName();
        Bitmap img = null;
        if (name.contains("BC")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_bc)).getBitmap();
        } else if (name.contains("하나")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_hana)).getBitmap();
        } else if (name.contains("현대")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_hyundai)).getBitmap();
        } else if (name.contains("카카오")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_kakao)).getBitmap();
        } else if (name.contains("KB")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_kb)).getBitmap();
        } else if (name.contains("롯데")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_lotte)).getBitmap();
        } else if (name.contains("NH")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_nh)).getBitmap();
        } else if (name.contains("삼성")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_samsung)).getBitmap();
        } else if (name.contains("신한")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_shinhan)).getBitmap();
        } else if (name.contains("우리")) {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_woori)).getBitmap();
        } else {
            img = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_card_default)).getBitmap();
        }
        cards.get(position).setImage(img);
    }

    /**
     * URLs are collected in the same order as the copied cards, so index i of the result maps to
     * card i.
     */
    private void downloadCardImages() {
        ArrayList<String> urls = new ArrayList<>();
        // Taking a copy keeps the callback writing into the cards that existed when the download
        // began, even if fetchCreditCards clears and refills the shared list in the meantime.
        final ArrayList<Card> targets = new ArrayList<>(cards);
        for (Card card: targets) {
            urls.add(card.getImageUrl());
        }
        this.imageDownloader.downloadImages(activity, urls, new ListCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                // Assumes the result list has the same length and order as the cards captured when
                // the download started. Downloaded bitmaps replace the placeholders from loadCardImage.
                for (int i = 0; i < targets.size(); i++) {
                    targets.get(i).setImage((Bitmap) list.get(i));
                }
            }

            @Override
            public void onError(int serviceCode, int errorCode, String message, String title) {
                // On failure the cards keep the bundled images set by loadCardImage.
                Logger.logWithPosition("CreditCardVM", "setDownLoadCardImage", serviceCode, errorCode, message, title);
            }
        });
    }

    /**
     * Builds the URL from the card's id and sends a DELETE with no body under service code 70003.
     * The local card list is left as it is.
     */
    public void deleteCreditCard(Card card, final ResultCallback listener) {
        String deleteCreditCardURL = String.format(ApiUrls.DELETE_CREDIT_CARD, card.getId());
        ApiClient.getInstance().delete(deleteCreditCardURL, 70003, null, new ApiListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // If the caller's onSuccess throws, the catch below also calls its onError, so
                    // that listener can receive both calls.
                    listener.onSuccess();

                } catch (Exception e) {
                    Logger.logException("CreditCardVM", "deleteCreditCards", e);
                    listener.onError(
                            70003,
                            1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int serviceCode, int errorCode, String message, String title) {
                Logger.logWithPosition("CreditCardVM", "deleteCreditCards", serviceCode, errorCode, message, title);
                listener.onError(serviceCode, errorCode, message, title);
            }
        }, activity);
    }

    /**
     * Returns the first activated card in list order, or null when none is activated or the list
     * is empty.
     */
    public Card getSelectedCard() {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).isActivated()) return cards.get(i);
        }
        return null;
    }

    public ArrayList<Card> getCards() { return cards; }

    /**
     * Clearing before the request means getCards returns an empty list while the request is
     * pending. It stays empty if the request fails.
     */
    public void fetchCreditCards(final ResultCallback listener) {
        cards.clear();
        // The passenger id comes from stored preferences and fills the card-list URL.
        long passengerId = AppPreferences.getInstance(activity.getApplicationContext()).getUserId();
        String getCreditCardsURL = String.format(ApiUrls.GET_CREDIT_CARDS, passengerId);
        ApiClient.getInstance().get(getCreditCardsURL, 70001, new ApiListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray responseArray = new JSONArray(response);
                    // Cleared again so the list holds only this response's cards, even if another
                    // fetch added entries after the first clear.
                    cards.clear();
                    JSONObject item = null;
                    for(int i = 0; i < responseArray.length(); i++) {
                        item = responseArray.getJSONObject(i);
                        Card card = new Card(item);
                        cards.add(card);
                        // Index i is valid because the list was just emptied and one card is added
                        // per iteration. If a later Card fails to parse, the cards already added
                        // stay in the list and onError is reported.
                        loadCardImage(i);
                    }
                    // The download starts before onSuccess, so the listener first sees the bundled
                    // images. The downloaded images replace them when the download callback runs.
                    downloadCardImages();
                    listener.onSuccess();
                } catch (Exception e) {
                    Logger.logException("CreditCardVM", "getCreditCards", e);
                    listener.onError(
                            70001,
                            1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int serviceCode, int errorCode, String message, String title) {
                Logger.logWithPosition("CreditCardVM", "getCreditCards", serviceCode, errorCode, message, title);
                listener.onError(serviceCode, errorCode, message, title);
            }
        }, activity);
    }

    /**
     * Sends a PUT with no body under service code 70004. On success it updates the activated flags
     * locally instead of fetching the list again. If cardId is not in the list, no card stays
     * activated.
     */
    public void setDefaultCard(final long cardId, final ResultCallback listener) {
        String putCardURL = String.format(ApiUrls.PUT_CREDIT_CARD, cardId);
        ApiClient.getInstance().put(putCardURL, 70004, null, new ApiListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    markSelected(cardId);
                    listener.onSuccess();
                } catch (Exception e) {
                    Logger.logException("CreditCardVM", "putCreditCards", e);
                    listener.onError(
                            70004,
                            1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error),
                            null);
                }
            }

            @Override
            public void onError(int serviceCode, int errorCode, String message, String title) {
                Logger.logWithPosition("CreditCardVM", "putCreditCards", serviceCode, errorCode, message, title);
                listener.onError(serviceCode, errorCode, message, title);
            }
        }, activity);
    }

}
