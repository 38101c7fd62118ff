/*
 * Runs a bottom-sheet dialog in which the user picks a starting point and a destination, one side
 * at a time, each with its own search field, saved history and analytics events. Typing requests
 * autocomplete suggestions, submitting runs a POI search with the current location's coordinates,
 * and tapping a result opens LocationSettingMapActivity. When onLocationSelected receives a place,
 * it saves it to history and then either switches to the side still missing or slides the sheet
 * away and hands both places to the Listener. searchType, activeSearchView and the two active
 * flags together mark the side being edited, and displayedItems points at either recentLocations
 * or poiResults. Background callbacks post to two Handlers that swap and refresh the lists, edit
 * mode lets history entries be checked and deleted, and back presses and a downward drag unwind
 * these states.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Place;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.SearchLocationPreferences;
import com.valdevio.zto.banbantaxi.util.TmapPoiSearch;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.LocationSettingMapActivity;
import com.valdevio.zto.banbantaxi.view.adapter.SearchLocationAdapter;
import com.valdevio.zto.banbantaxi.view.adapter.SearchLocationAutocompleteAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;

import geo.coord.MapData;
import geo.coord.PoiItem;
import geo.coord.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearchLocationFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Receives the outcome: onLocationsPicked with both places once the confirmed slide-out ends,
     * or onCancel when the sheet closes without confirming.
     */
    public interface Listener {
        void onLocationsPicked(Place startingPoint, Place destination);

        void onCancel();
    }

    private Button startingPointButton;
    private Button destinationButton;
    private SearchView startingPointSearchView;
    private SearchView destinationSearchView;
    /**
     * The search view that currently takes input. Close-icon updates, focus and back-press query
     * clearing all go through it, and it is always switched together with the matching active
     * flag.
     */
    private SearchView activeSearchView;
    private Button editButton;
    private Button editDoneButton;
    private CheckBox selectAllCheckBox;
    private ImageButton currentPointButton;
    private Group editGroup;
    private Group searchGroup;
    private Button deleteButton;
    private Listener listener;
    private ConstraintLayout container;
    /**
     * Selects the side being edited: 3000 means destination, and any other value (2000 is what the
     * code sets) means the starting point. It also keys the history read and written through
     * locationCache, so each side keeps its own list.
     */
    private int searchType;
    private Place startingPoint;
    @Nullable
    private Place destination;
    /**
     * Used for the POI search coordinates and the current-point button; falls back to the passed
     * starting point when no current location is given.
     */
    private Place currentLocation;
    private RecyclerView searchRecyclerView;
    private RecyclerView autoCompleteRecyclerView;
    private SearchLocationAdapter locationAdapter;
    private SearchLocationAutocompleteAdapter autoCompleteAdapter;
    /**
     * Query whose results were last applied; it is passed to the adapters through setKeyword, and
     * null clears the keyword.
     */
    private String lastQuery;
    /**
     * Newest query sent for autocomplete; responses that arrive for any other query are dropped.
     */
    private String pendingQuery;
    /**
     * Handed to the autocomplete adapter at construction and afterwards only cleared and refilled,
     * never reassigned, so notifyDataSetChanged reaches the new entries.
     */
    private ArrayList<String> autoCompleteItems = new ArrayList<>();
    private ArrayList<Place> recentLocations = new ArrayList<>();
    private ArrayList<Place> poiResults = new ArrayList<>();
    /**
     * Reassigned to alias recentLocations or poiResults rather than copied into, which is why
     * resultHandler passes the current reference to updateItems; changing an entry through it
     * changes the aliased list.
     */
    private ArrayList<Place> displayedItems = new ArrayList<>();
    private boolean editMode = false;
    /**
     * Only the view whose flag is set reacts to text changes and submits, so setQuery on the other
     * view (as onCreateView does) starts no search.
     */
    private boolean startingPointActive = false;
    private boolean destinationActive = false;
    /**
     * Set when a back press starts the slide-out, so repeated presses don't start a second one.
     */
    private boolean dismissing = false;

    private AppUtil tracker = new AppUtil();
    private UiComponents keyboardHelper = new UiComponents();
    /**
     * Shared by onClick and both search-click listeners, so tapping a search field also blocks a
     * button click within the next second.
     */
    private long lastClickTime = 0;
    private SearchLocationPreferences locationCache;
    private TmapPoiSearch poiSearcher = new TmapPoiSearch();
    private float touchDownY = 0;
    /**
     * Keeps the last downward drag distance after the finger lifts; dismissWithAnimation starts
     * its slide from this offset.
     */
    private float dragOffsetY = 0;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment; search callbacks post here instead of touching views. what == 1 first
     * reloads history into recentLocations and points displayedItems at it, while any other value
     * shows whatever displayedItems holds. Messages arriving after dismiss are dropped because
     * dismiss nulls listener.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener == null) return;
            if (locationAdapter != null) {
                autoCompleteRecyclerView.setVisibility(View.INVISIBLE);
                searchRecyclerView.setVisibility(View.VISIBLE);
            }
            // loadLatestLocations appends, so every sender of message 1 clears recentLocations
            // first; without that the history would appear twice.
            if (msg.what == 1) loadLatestLocations();
            locationAdapter.updateItems(displayedItems, searchType);
        }
    };

    /**
     * Runs after one row's check changes. Checking the last unchecked displayed row turns delete
     * on through setDeleteEnabled, which also checks every history entry; unchecking the last
     * checked row turns delete off and unchecks them all. Example: with rows A and B and only A
     * checked, checking B finds no unchecked row and enables delete.
     */
    private void updateSelectAllState(boolean isChecked) {
        if (isChecked) {
            boolean isAllSelected = true;
            for (int i = 0; i < displayedItems.size(); i++) {
                if (!displayedItems.get(i).isChecked()) {
                    isAllSelected = false;
                    break;
                }
            }
            if (isAllSelected) {
                setDeleteEnabled(true);
            }
        } else {
            boolean isNoItemSelected = true;
            for (int i = 0; i < displayedItems.size(); i++) {
                if (displayedItems.get(i).isChecked()) {
                    isNoItemSelected = false;
                    break;
                }
            }
            if (isNoItemSelected) {
                setDeleteEnabled(false);
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * Drops every entry whose latitude and longitude (compared exactly as doubles) and name all
     * equal those of the given place, so a re-picked place moves to the front instead of appearing
     * twice. Removal goes through the iterator so the list can shrink during the loop.
     */
    private void removeDuplicate(ArrayList<Place> term, Place location) {
        Iterator<Place> i = term.iterator();
        while (i.hasNext()) {
            Place current = i.next();
            if (current.getLatitude() == location.getLatitude() &&
                    current.getLongitude() == location.getLongitude() &&
                    current.getName().equals(location.getName())) {
                i.remove();
            }
        }
    }

    /**
     * Bound to the same looper as resultHandler. After requestAutoComplete refills
     * autoCompleteItems, it hides the result list, shows the suggestion list and redraws it.
     */
    final Handler autoCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener == null) return;
            if (autoCompleteAdapter != null) {
                searchRecyclerView.setVisibility(View.INVISIBLE);
                autoCompleteRecyclerView.setVisibility(View.VISIBLE);
                autoCompleteAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Ends the dialog without a result: logs the cancel event to both analytics services, hides
     * the keyboard, calls onCancel and dismisses. onCancel comes first because dismiss nulls
     * listener.
     */
    private void cancelSearch() {
        tracker.logEvent(getActivity(), "SEARCH_LOCATION_CANCEL");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "SEARCH_LOCATION_CANCEL", null);
        if (getActivity() != null) keyboardHelper.hideKeyboard(getActivity());
        listener.onCancel();
        dismiss();
    }

    /**
     * Passes the side being edited, the tapped place and the current location as extras. The
     * activity is started through the host activity with request code 800, so its result is
     * delivered to that activity's onActivityResult, not to this fragment.
     */
    private void openLocationMap(Place location) {
        Intent intent = new Intent();
        intent.setClass(getContext(), LocationSettingMapActivity.class);
        intent.putExtra("searchType", searchType);
        intent.putExtra("searchLocation", location);
        intent.putExtra("currentLocation", currentLocation);
        getActivity().startActivityForResult(intent, 800);
    }

    /**
     * Sets the listener field directly; searchType, startingLocation and currentLocation come from
     * getArguments(), which this method does not set.
     */
    public static SearchLocationFragment newInstance(Listener listener) {
        SearchLocationFragment fragment = new SearchLocationFragment();
        fragment.listener = listener;
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("SearchLocationFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_search_location, container, false);
        this.container = view.findViewById(R.id.clSearchLocationContainer);
        // Pins the sheet to the bottom at 85% of the screen height and full width; a 2000 px tall
        // screen gives a 1700 px sheet.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.container.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        params.height = (int) ((double) getResources().getDisplayMetrics().heightPixels * 0.85);
        params.width = getResources().getDisplayMetrics().widthPixels;
        this.container.setLayoutParams(params);
        // Without arguments searchType stays 0, which every check here treats as the
        // starting-point side; with arguments a missing key defaults to 2000.
        if (getArguments() != null) {
            searchType = getArguments().getInt("searchType", 2000);
            startingPoint = getArguments().getParcelable("startingLocation");
            currentLocation = getArguments().getParcelable("currentLocation") != null ? getArguments().getParcelable("currentLocation") : startingPoint;
        }
        view.findViewById(R.id.vSearchLocationStartingPoint);
        view.findViewById(R.id.vSearchLocationDestination);
        editButton = view.findViewById(R.id.btnSearchLocationEdit);
        editButton.setOnClickListener(this);
        currentPointButton = view.findViewById(R.id.ibtnSearchLocationCurrentPoint);
        currentPointButton.setOnClickListener(this);
        editDoneButton = view.findViewById(R.id.btnSearchLocationEditDone);
        editDoneButton.setOnClickListener(this);
        editGroup = view.findViewById(R.id.gSearchLocationEditGroup);
        searchGroup = view.findViewById(R.id.gSearchLocationSearchGroup);
        deleteButton = view.findViewById(R.id.btnSearchLocationDelete);
        deleteButton.setOnClickListener(this);
        selectAllCheckBox = view.findViewById(R.id.cbSearchLocationSelectAll);
        selectAllCheckBox.setOnClickListener(this);
        editGroup.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        initStartingPointSearch(view);
        initDestinationSearch(view);
        initSearchList(view);
        initAutoCompleteList(view);
        initDragToDismiss(view);
        locationCache = new SearchLocationPreferences(getContext());
        // The destination side needs the passed starting point, whose memo fills the starting
        // button and field; startingPointActive is still false at that setQuery, so no search
        // runs. Any other side discards the passed starting point so the user must pick one.
        if (searchType == 3000) {
            activeSearchView = destinationSearchView;
            startingPointButton.setText(String.format(getString(R.string.search_location_searchbar_starting_point), startingPoint.getMemo()));
            startingPointSearchView.setQuery(String.format(getString(R.string.search_location_searchbar_starting_point), startingPoint.getMemo()), false);
            destinationButton.setVisibility(View.INVISIBLE);
            destinationActive = true;
        } else {
            startingPoint = null;
            activeSearchView = startingPointSearchView;
            startingPointButton.setVisibility(View.INVISIBLE);
            startingPointActive = true;
        }
        activeSearchView.requestFocusFromTouch();
        tracker.logEvent(getActivity(), "SEARCH_LOCATION");
        AppsFlyerLib.getInstance().trackEvent(getContext(), "SEARCH_LOCATION", null);
        // Shows the saved history of the chosen side as the first content.
        resultHandler.sendEmptyMessage(1);
        return view;
    }

    /**
     * Checks or unchecks every history entry and enables or disables delete in one step, keeping
     * the two in agreement for select-all, leaving edit mode and after a deletion.
     */
    private void setDeleteEnabled(boolean enabled) {
        setAllItemsChecked(enabled);
        deleteButton.setEnabled(enabled);
    }

    private void initAutoCompleteList(@NonNull View view) {
        autoCompleteRecyclerView = view.findViewById(R.id.rvSearchLocationAutoComplete);
        autoCompleteRecyclerView.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        autoCompleteRecyclerView.addItemDecoration(divider);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        autoCompleteRecyclerView.setLayoutManager(linearLayoutManager);
        autoCompleteAdapter = new SearchLocationAutocompleteAdapter(getContext(), autoCompleteItems, lastQuery);
        autoCompleteAdapter.setItemClickListener(new SearchLocationAutocompleteAdapter.AutocompleteClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                // position indexes autoCompleteItems directly; setting the query with submit
                // triggers onQueryTextSubmit and a POI search for the chosen suggestion.
                if (!autoCompleteItems.isEmpty()) {
                    activeSearchView.setQuery(autoCompleteItems.get(position), true);
                    keyboardHelper.hideKeyboard(getActivity());
                }
            }
        });
        autoCompleteRecyclerView.setAdapter(autoCompleteAdapter);
        // Any scroll-state change hides the keyboard so it doesn't cover the suggestions.
        autoCompleteRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                keyboardHelper.hideKeyboard(getActivity());
            }
        });
    }

    /**
     * Lets the user drag the sheet down by its root view. Releasing short of a quarter of the
     * sheet's height springs it back over 300 ms; a longer drag slides it out and cancels.
     * Example: a 1700 px sheet gives a 425 px threshold, so releasing at 300 px snaps back and at
     * 500 px dismisses. Returning true consumes every touch on the root.
     */
    private void initDragToDismiss(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int minDrag = container.getHeight() / 4;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dragOffsetY = event.getRawY() - touchDownY;
                        // Upward moves are ignored so the sheet never rises above its resting
                        // place; duration 0 makes it follow the finger exactly.
                        if (dragOffsetY >= 0) {
                            container.animate()
                                    .translationY(dragOffsetY)
                                    .setDuration(0)
                                    .setInterpolator(PathInterpolatorCompat.create(0.4f, 0.0f, 0.2f, 1.0f))
                                    .start();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Compares the offset recorded by the last move event against the
                        // threshold.
                        if (dragOffsetY < minDrag) {
                            container.animate()
                                    .translationY(0)
                                    .setDuration(300)
                                    .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.decelerate_interpolator))
                                    .start();
                        } else {
                            dismissWithAnimation(false);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Styles the destination field's text, attaches the activity's searchable configuration, wires
     * close, click and query listeners, finds the destination button and expands the field.
     */
    private void initDestinationSearch(@NonNull View view) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        destinationSearchView = view.findViewById(R.id.svSearchLocationDestination);
        SearchView.SearchAutoComplete theTextArea = destinationSearchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(getResources().getColor(R.color.black1E));
        theTextArea.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        theTextArea.setPadding(0, 0, 0, 0);
        destinationSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        destinationSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Logger.logDebugMessage("SearchLocationFragment", "searchViewDestination onClose");
                setAllItemsChecked(false);
                destinationButton.setVisibility(View.VISIBLE);
                locationAdapter.setKeyword(null);
                recentLocations.clear();
                resultHandler.sendEmptyMessage(1);
                return false;
            }
        });
        destinationSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebugMessage("SearchLocationFragment", "searchViewDestination onSearchClick");
                // Only records the tap time; its effect is that onClick ignores a button tap in
                // the following second.
                if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });
        destinationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Only the active side reacts. An empty query hides the close icon, clears the
                // destination and its button text and reloads history; any other text shows the
                // icon and requests suggestions. Returning false leaves SearchView's default
                // handling in place.
                if (destinationActive) {
                    ImageView theCloseEvent = activeSearchView.findViewById(R.id.search_close_btn);
                    if (query.isEmpty()) {
                        theCloseEvent.setEnabled(false);
                        theCloseEvent.setImageDrawable(null);
                        destinationButton.setText("");
                        destination = null;
                        locationAdapter.setKeyword(null);
                        recentLocations.clear();
                        resultHandler.sendEmptyMessage(1);
                    } else {
                        theCloseEvent.setEnabled(true);
                        theCloseEvent.setImageResource(R.drawable.ic_searchbar_close);
                        requestAutoComplete(query);
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (destinationActive) {
                    // Submitting replaces the shown list with POI results for the query.
                    requestPoiSearch(query);
                }
                return false;
            }
        });
        destinationButton = view.findViewById(R.id.btnSearchLocationDestination);
        destinationButton.setOnClickListener(this);
        // Expands the field instead of showing it as an icon.
        destinationSearchView.setIconified(false);
    }

    private void initSearchList(@NonNull View view) {
        searchRecyclerView = view.findViewById(R.id.rvSearchLocation);
        searchRecyclerView.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        searchRecyclerView.addItemDecoration(divider);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        searchRecyclerView.setLayoutManager(linearLayoutManager);
        locationAdapter = new SearchLocationAdapter(getContext(), displayedItems, searchType, lastQuery);
        locationAdapter.setItemClickListener(new SearchLocationAdapter.SearchLocationClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                // In edit mode taps do not open the map.
                if (editMode) return;
                keyboardHelper.hideKeyboard(getActivity());
                // position indexes displayedItems, so it refers to whichever list, history or POI
                // results, is shown at that moment.
                Place location = displayedItems.get(position);
                openLocationMap(location);
            }

            @Override
            public void onItemLongClick(int position, View view) {
            }
        });
        locationAdapter.setCheckedChangeListener(new SearchLocationAdapter.CheckedChangeListener() {
            @Override
            public void onItemCheckedChanged(int position, boolean isChecked) {
                Logger.logDebugMessage("SearchLocationFragment", "mItems.get(position):" + displayedItems.get(position).getAddress());
                // The checked flag is the edit-mode selection mark that removeSelectedItems deletes
                // by.
                displayedItems.get(position).setChecked(isChecked);
                // Checking any row enables delete; unchecking one clears select-all since not
                // every row is checked anymore.
                if (isChecked) deleteButton.setEnabled(true);
                else selectAllCheckBox.setChecked(false);
                updateSelectAllState(isChecked);
            }
        });
        searchRecyclerView.setAdapter(locationAdapter);
        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                keyboardHelper.hideKeyboard(getActivity());
            }
        });
    }

    /**
     * Records a picked place for the side given by searchType: fills that side's button from a
     * format string, using the current-point wording when isCurrentLocation is set, stores the
     * place, shows both buttons and logs the pick with the place's memo to both analytics
     * services.
     */
    private void applySelectedLocation(String location, Place pickedLocation, boolean isCurrentLocation) {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_LOCATION", pickedLocation.getMemo());
        Map<String, Object> par = new HashMap<>();
        par.put("PARAM_LOCATION", pickedLocation.getMemo());

        String action;
        if (searchType == 3000) {
            destinationButton.setText(String.format(
                    getString(isCurrentLocation ? R.string.search_location_searchbar_current_point : R.string.search_location_searchbar_destination),
                    location
            ));
            destinationButton.setVisibility(View.VISIBLE);
            startingPointButton.setVisibility(View.VISIBLE);
            destination = pickedLocation;
            action = "SELECT_DESTINATION_SELECT";
        } else {
            startingPointButton.setText(String.format(
                    getString(isCurrentLocation ? R.string.search_location_searchbar_current_point : R.string.search_location_searchbar_starting_point),
                    location
            ));
            destinationButton.setVisibility(View.VISIBLE);
            startingPointButton.setVisibility(View.VISIBLE);
            startingPoint = pickedLocation;
            action = "SELECT_DEPARTURE_SELECT";
        }
        tracker.logEventWithBundle(getActivity(), action, bundle);
        AppsFlyerLib.getInstance().trackEvent(getContext(), action, par);
    }

    /**
     * Mirrors initDestinationSearch for the starting side: gated by startingPointActive, and an
     * emptied query clears startingPoint and its button text.
     */
    private void initStartingPointSearch(@NonNull View view) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        startingPointSearchView = view.findViewById(R.id.svSearchLocationStartingPoint);
        SearchView.SearchAutoComplete theTextArea = startingPointSearchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(getResources().getColor(R.color.black1E));
        theTextArea.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        theTextArea.setPadding(0, 0, 0, 0);
        startingPointSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        startingPointSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Logger.logDebugMessage("SearchLocationFragment", "searchViewStartingPoint onClose");
                setAllItemsChecked(false);
                startingPointButton.setVisibility(View.VISIBLE);
                locationAdapter.setKeyword(null);
                recentLocations.clear();
                resultHandler.sendEmptyMessage(1);
                return false;
            }
        });
        startingPointSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebugMessage("SearchLocationFragment", "searchViewStartingPoint onSearchClick");
                if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });
        startingPointSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (startingPointActive) {
                    ImageView theCloseEvent = activeSearchView.findViewById(R.id.search_close_btn);
                    if (query.isEmpty()) {
                        theCloseEvent.setEnabled(false);
                        theCloseEvent.setImageDrawable(null);
                        startingPointButton.setText("");
                        startingPoint = null;
                        locationAdapter.setKeyword(null);
                        recentLocations.clear();
                        resultHandler.sendEmptyMessage(1);
                    } else {
                        theCloseEvent.setEnabled(true);
                        theCloseEvent.setImageResource(R.drawable.ic_searchbar_close);
                        requestAutoComplete(query);
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (startingPointActive) {
                    requestPoiSearch(query);
                }
                return false;
            }
        });
        startingPointButton = view.findViewById(R.id.btnSearchLocationStartingPoint);
        startingPointButton.setOnClickListener(this);
        startingPointSearchView.setIconified(false);
    }

    /**
     * Slides the sheet from its dragged offset to the screen's bottom edge over 300 ms; fillAfter
     * keeps it off-screen until the dialog closes. Example: released at 500 px on a 2000 px
     * screen, it moves from 500 to 2000. A confirmed close hands both places to the listener and
     * dismisses; otherwise it goes through cancelSearch.
     */
    private void dismissWithAnimation(boolean isConfirmed) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, dragOffsetY, getActivity().getResources().getDisplayMetrics().heightPixels);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isConfirmed) {
                    // The listener is called before dismiss because dismiss clears it.
                    listener.onLocationsPicked(startingPoint, destination);
                    SearchLocationFragment.this.dismiss();
                } else {
                    cancelSearch();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
    }

    /**
     * Clears old suggestions at once and marks the query as pending. The callback applies results
     * only if no newer query was sent meanwhile: typing "ab" then "abc" drops a late answer for
     * "ab". Accepted results become lastQuery, are copied into autoCompleteItems in order and
     * shown through autoCompleteHandler.
     */
    private void requestAutoComplete(String query) {
        autoCompleteItems.clear();
        pendingQuery = query;
        new MapData().autoComplete(query, new MapData.AutoCompleteCallback() {
            @Override
            public void onAutoComplete(ArrayList<String> items) {
                if (!query.equals(pendingQuery)) return;
                lastQuery = query;
                autoCompleteAdapter.setKeyword(lastQuery);
                autoCompleteItems.clear();
                for (int i = 0; i < items.size(); i++) {
                    autoCompleteItems.add(items.get(i));
                }
                autoCompleteHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Searches places for the submitted query with the current location's coordinates, converts
     * each hit to a Place and shows the list through resultHandler; currentLocation must be set.
     * On error the shown list is poiResults as cleared at the start, so no results appear.
     */
    private void requestPoiSearch(String query) {
        poiResults.clear();
        autoCompleteItems.clear();
        GeoPoint geoPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
        poiSearcher.searchPois(getActivity(), query, geoPoint, 30, new ListCallback() {
            @Override
            public void onSuccess(@NonNull ArrayList<?> items) {
                ArrayList<PoiItem> poiItems = new ArrayList<>();
                // The cast is unchecked, so elements of another type fail only when a field is
                // read below.
                poiItems.addAll((ArrayList<PoiItem>) items);
                lastQuery = query;
                locationAdapter.setKeyword(lastQuery);
                for (int i = 0; i < items.size(); i++) {
                    String lat, lon;
                    // Front coordinates are preferred, then noor coordinates; a hit with neither
                    // is skipped. Only the longitude string is tested, and the latitude of the
                    // same pair is taken with it.
                    if (poiItems.get(i).frontLon != null && !poiItems.get(i).frontLon.equals("")) {
                        lon = poiItems.get(i).frontLon;
                        lat = poiItems.get(i).frontLat;
                    } else if (poiItems.get(i).noorLon != null && !poiItems.get(i).noorLon.equals("")) {
                        lon = poiItems.get(i).noorLon;
                        lat = poiItems.get(i).noorLat;
                    } else continue;
                    // Strips any literal "null" text, then appends the first number and, only
                    // after it, "-" and the second number, with "" and "0" counting as absent.
                    // Example: "Main St null", "12", "3" gives "Main St 12-3"; with first number
                    // "0" nothing is appended at all.
                    String address = poiItems.get(i).getAddress().replace("null", "").trim();
                    if (!poiItems.get(i).firstNo.equals("") && !poiItems.get(i).firstNo.equals("0")) {
                        address += (" " + poiItems.get(i).firstNo.trim());
                        if (!poiItems.get(i).secondNo.equals("") && !poiItems.get(i).secondNo.equals("0")) {
                            address += ("-" + poiItems.get(i).secondNo.trim());
                        }
                    }
                    // Longitude is passed before latitude; parseDouble throws
                    // NumberFormatException for a non-numeric coordinate string.
                    Place item = new Place(
                            poiItems.get(i).id,
                            poiItems.get(i).getName(),
                            address,
                            Double.parseDouble(lon),
                            Double.parseDouble(lat),
                            poiItems.get(i).lowerBizName
                    );
                    poiResults.add(item);
                }
                // displayedItems now aliases poiResults, and message 0 shows it without reloading
                // history.
                displayedItems = poiResults;
                resultHandler.sendEmptyMessage(0);
            }

            @Override
            public void onError(int code, int subCode, String msg, String message) {
                Logger.logWithPosition("SearchLocationFragment", "tMapPOISearch : getTmapPOISearch", code, subCode, msg, message);
                displayedItems = poiResults;
                resultHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onPause() {
        // Resetting the flag lets a back press start the slide-out again after the fragment
        // resumes.
        dismissing = false;
        super.onPause();
    }

    /**
     * Removes every checked entry in place through the iterator; the delete button passes
     * recentLocations itself, so the shown history shrinks too.
     */
    public void removeSelectedItems(ArrayList<Place> arrayList) {
        Iterator<Place> i = arrayList.iterator();
        while (i.hasNext()) {
            Place current = i.next();
            if (current.isChecked()) {
                i.remove();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Nulls listener after the dialog closes; both Handlers check it, so messages from late
     * callbacks do nothing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        listener = null;
    }

    /**
     * Takes a confirmed place for the current side, saves it at the front of that side's history
     * and applies it, then closes with a confirmed slide-out once both places exist. Otherwise it
     * moves editing to the missing side, expands and focuses its field and reloads its history.
     * Example: picking a start with no destination yet switches searchType to 3000 and shows
     * destination history.
     */
    public void onLocationSelected(String address, Place mapSearchLocation, boolean isCurrentPosition) {
        Logger.logDebugMessage("SearchLocationFragment", "finishWithSuccess");
        // Saving precedes the side switch below, so the place is stored under the side it was
        // picked for.
        saveLatestLocation(mapSearchLocation);
        applySelectedLocation(address, mapSearchLocation, isCurrentPosition);
        if (startingPoint != null && destination != null) {
            dismissWithAnimation(true);
            return;
        }
        if (startingPoint == null) {
            /* Starting point still missing: switch to its search. */
            Logger.logDebugMessage("SearchLocationFragment", "finishWithSuccess: mStartingPointLocation is null");
            searchType = 2000;
            activeSearchView = startingPointSearchView;
            startingPointButton.setVisibility(View.INVISIBLE);
            startingPointActive = true;
            destinationActive = false;
        } else {
            /* Destination still missing: switch to its search. */
            Logger.logDebugMessage("SearchLocationFragment", "finishWithSuccess: mDestinationLocation is null");
            searchType = 3000;
            activeSearchView = destinationSearchView;
            destinationButton.setVisibility(View.INVISIBLE);
            destinationActive = true;
            startingPointActive = false;
        }
        activeSearchView.setIconified(false);
        activeSearchView.requestFocusFromTouch();
        recentLocations.clear();
        resultHandler.sendEmptyMessage(1);
    }

    /**
     * Appends the saved history for the current searchType to recentLocations, clears the keyword
     * and points displayedItems at it; callers clear recentLocations first, and a null result from
     * the cache adds nothing.
     */
    public void loadLatestLocations() {
        Logger.logDebugMessage("SearchLocationFragment", "getLatestLocations is start");
        ArrayList<Place> latestLocations = locationCache.getSearchPoints(searchType);
        if (latestLocations != null) recentLocations.addAll(latestLocations);
        locationAdapter.setKeyword(null);
        displayedItems = recentLocations;
    }

    /**
     * Moves the place to the front of recentLocations, dropping equal entries, and writes the
     * whole list back under the current searchType.
     */
    public void saveLatestLocation(Place location) {
        removeDuplicate(recentLocations, location);
        recentLocations.add(0, location);
        locationCache.setSearchPoints(recentLocations, searchType);
    }

    /**
     * Unwinds one state per press: leaves edit mode exactly as the edit-done button does;
     * otherwise, with history shown and an empty query, slides the sheet out and cancels;
     * otherwise clears the query and hides the keyboard, which through onQueryTextChange brings
     * history back.
     */
    public void onBackPressed() {
        if (editMode) {
            editMode = false;
            recentLocations.clear();
            resultHandler.sendEmptyMessage(1);
            editGroup.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            setDeleteEnabled(false);
            selectAllCheckBox.setChecked(false);
            destinationButton.setVisibility(View.VISIBLE);
            startingPointButton.setVisibility(View.VISIBLE);
            searchGroup.setVisibility(View.VISIBLE);
            locationAdapter.toggleSelectionMode();
        } else if (displayedItems == recentLocations && activeSearchView.getQuery().length() == 0) {
            if (!dismissing) {
                dismissing = true;
                dismissWithAnimation(false);
            }
        } else {
            locationAdapter.setKeyword(null);
            keyboardHelper.hideKeyboard(getActivity());
            activeSearchView.setQuery("", false);
        }
    }

    /**
     * Touches only recentLocations, never poiResults; in edit mode displayedItems aliases this
     * list.
     */
    public void setAllItemsChecked(boolean isChecked) {
        for (int i = 0; i < recentLocations.size(); i++) {
            recentLocations.get(i).setChecked(isChecked);
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Ignore clicks within a second of the previous one.
        if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // Switching sides sets searchType, activeSearchView, the visible buttons and both active
        // flags together, and clears history so the reload doesn't duplicate entries.
        switch (view.getId()) {
            case R.id.btnSearchLocationDestination:
                searchType = 3000;
                activeSearchView = destinationSearchView;
                destinationButton.setVisibility(View.INVISIBLE);
                startingPointButton.setVisibility(View.VISIBLE);
                destinationActive = true;
                startingPointActive = false;
                recentLocations.clear();
                ImageView destinationCloseEvent = activeSearchView.findViewById(R.id.search_close_btn);
                // With no destination chosen, clearing a non-empty query reloads history through
                // onQueryTextChange, or the reload is requested directly. With one chosen, history
                // is loaded, the button text is submitted as the query, which also starts
                // suggestions and a POI search, and message 0 shows history meanwhile.
                if (destinationButton.getText() == null || destinationButton.getText().equals("")) {
                    if (activeSearchView.getQuery().length() > 0) {
                        activeSearchView.setQuery("", false);
                    } else {
                        resultHandler.sendEmptyMessage(1);
                    }
                    destinationCloseEvent.setEnabled(false);
                    destinationCloseEvent.setImageDrawable(null);
                } else {
                    loadLatestLocations();
                    activeSearchView.setQuery(destinationButton.getText(), true);
                    destinationCloseEvent.setEnabled(true);
                    destinationCloseEvent.setImageResource(R.drawable.ic_searchbar_close);
                    resultHandler.sendEmptyMessage(0);
                }
                activeSearchView.setIconified(false);
                activeSearchView.requestFocusFromTouch();
                break;
            // Enters edit mode on the history list: it is cleared and reloaded (through the
            // query-clear path when the side has no chosen place but text is typed), buttons and
            // the search group are hidden, delete is shown but disabled, and the adapter enters
            // selection mode; edit-done and back each call toggleSelectionMode once more on exit.
            case R.id.btnSearchLocationEdit:
                editMode = true;
                locationAdapter.setKeyword(null);
                recentLocations.clear();
                boolean isEmptyLocation = true;
                String action;
                if (searchType == 3000) {
                    if (destinationButton.getText() != null && !destinationButton.getText().equals(""))
                        isEmptyLocation = false;
                    action = "SELECT_DESTINATION_EDIT_LIST";
                    tracker.logEvent(getActivity(), action);
                } else {
                    if (startingPointButton.getText() != null && !startingPointButton.getText().equals(""))
                        isEmptyLocation = false;
                    action = "SELECT_DEPARTURE_EDIT_LIST";
                    tracker.logEvent(getActivity(), action);
                }
                AppsFlyerLib.getInstance().trackEvent(getContext(), action, null);
                if (isEmptyLocation && activeSearchView.getQuery().length() > 0) {
                    activeSearchView.setQuery("", false);
                } else {
                    resultHandler.sendEmptyMessage(1);
                }
                editGroup.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(false);
                destinationButton.setVisibility(View.GONE);
                startingPointButton.setVisibility(View.GONE);
                searchGroup.setVisibility(View.GONE);
                locationAdapter.toggleSelectionMode();
                break;
            case R.id.btnSearchLocationEditDone:
                editMode = false;
                recentLocations.clear();
                resultHandler.sendEmptyMessage(1);
                editGroup.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                setDeleteEnabled(false);
                selectAllCheckBox.setChecked(false);
                destinationButton.setVisibility(View.VISIBLE);
                startingPointButton.setVisibility(View.VISIBLE);
                searchGroup.setVisibility(View.VISIBLE);
                locationAdapter.toggleSelectionMode();
                break;
            case R.id.ibtnSearchLocationCurrentPoint:
                // Treats the current location as picked for the active side, with the
                // current-point label on its button.
                onLocationSelected(currentLocation.getMemo(), currentLocation, true);
                break;
            case R.id.cbSearchLocationSelectAll:
                // Checks or unchecks every history entry to match the box, sets delete the same
                // way and redraws the rows.
                setDeleteEnabled(((CheckBox) view).isChecked());
                locationAdapter.notifyDataSetChanged();
                break;
            case R.id.btnSearchLocationDelete:
                // Not a copy: removing checked entries edits recentLocations itself, which is then
                // saved as the side's history.
                ArrayList<Place> lastSearchPointsToBeRemoved = recentLocations;
                removeSelectedItems(lastSearchPointsToBeRemoved);
                locationCache.setSearchPoints(lastSearchPointsToBeRemoved, searchType);
                setDeleteEnabled(false);
                selectAllCheckBox.setChecked(false);
                locationAdapter.notifyDataSetChanged();
                break;
            case R.id.btnSearchLocationStartingPoint:
                // Mirrors the destination case for the starting side, including the empty-button
                // and submitted-text paths.
                searchType = 2000;
                activeSearchView = startingPointSearchView;
                startingPointButton.setVisibility(View.INVISIBLE);
                destinationButton.setVisibility(View.VISIBLE);
                startingPointActive = true;
                destinationActive = false;
                recentLocations.clear();
                ImageView startingPointCloseEvent = activeSearchView.findViewById(R.id.search_close_btn);
                if (startingPointButton.getText() == null || startingPointButton.getText().equals("")) {
                    if (activeSearchView.getQuery().length() > 0) {
                        activeSearchView.setQuery("", false);
                    } else {
                        resultHandler.sendEmptyMessage(1);
                    }
                    startingPointCloseEvent.setEnabled(false);
                    startingPointCloseEvent.setImageDrawable(null);
                } else {
                    loadLatestLocations();
                    activeSearchView.setQuery(startingPointButton.getText(), true);
                    startingPointCloseEvent.setEnabled(true);
                    startingPointCloseEvent.setImageResource(R.drawable.ic_searchbar_close);
                    resultHandler.sendEmptyMessage(0);
                }
                activeSearchView.setIconified(false);
                activeSearchView.requestFocusFromTouch();
                break;
        }
    }
}
