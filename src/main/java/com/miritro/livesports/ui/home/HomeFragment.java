/*
 * Shows a paged list of matches fetched through a Retrofit service, with a search box and a tab
 * strip that filter it, and opens StreamPlayer for a tapped row, showing a loaded interstitial ad
 * first. originalListObjects holds every row fetched so far and listObjects holds what is shown;
 * generateDataList rebuilds the adapter and its scroll and click listeners whenever the shown list
 * changes. Scrolling near the end calls LoadMore to append the next page, while retry refetches
 * all loaded pages in one request. Each tab fetch schedules a message fetch that may open a
 * server-driven dialog. A 30 s chain on the shared handler requests interstitials; onPause clears
 * it and onResume restarts the fetches and the chain.
 */
package com.miritro.livesports.ui.home;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miritro.livesports.R;
import com.miritro.livesports.StreamPlayer;
import com.miritro.livesports.model.Details;
import com.miritro.livesports.model.Message;
import com.miritro.livesports.model.Tabs;
import com.miritro.livesports.network.GetDataService;
import com.miritro.livesports.network.RetrofitClientInstance;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    /**
     * Shared by the interval chain, the failed-load retry and the row click handler, which
     * replaces its listener.
     */
    private InterstitialAd mInterstitialAd;
    View root;
    ListView listView;
    /**
     * The list currently given to the adapter. The scroll listener compares it by identity with
     * originalListObjects to decide whether paging is allowed.
     */
    List<Details> listObjects;
    /**
     * Every row fetched so far, in fetch order. It is null until the first response arrives, and
     * stays null if a response has no body.
     */
    List<Details> originalListObjects;
    GetDataService service;
    TabLayout tabLayout;
    ProgressDialog progressDialog;
    private MyAdapter adapter;
    AlertDialog.Builder builder;
    private AdView mAdView;
    /**
     * True between onResume and onPause; it gates the 20 s retry after a failed interstitial load.
     */
    boolean active = false;
    /**
     * Set to true before a page load and back to false only by a LoadMore response that appends a
     * non-empty page. A failed, empty or unappendable page leaves it true, which stops paging.
     */
    boolean flag_loading = false;
    /**
     * Page size. It sets how far each page's first argument to getDetails advances, so page 2
     * sends 20 and 10.
     */
    int itemCount = 10; //number of rows to add to list
    /**
     * Index of the last page requested. LoadMore increments it before sending the request.
     */
    int page = 0;
    boolean onInterval = false;
    /**
     * True from loadAd until the ad loads, is shown or fails. It keeps reloadInterstitial from
     * sending a second load while one is pending.
     */
    boolean adOnRequest = false;
    // Runs the message fetches and the ad interval. onPause removes them all.
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the view and starts the first match fetch, the tab fetch, ad setup and the interval
     * chain. service must exist before getTabs runs, and builder before any errorDialog call.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);
        root = inflater.inflate(R.layout.fragment_home, container, false);
        homeViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });



        builder = new AlertDialog.Builder(root.getContext());
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading Matches....");
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled by the user. Only a response dismisses it, or a failure
        // hides it.
        progressDialog.show();
            service =
                    RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class);

            // The first load sends 0 and 10, since page starts at 0.
            Call<List<Details>> call = service.getDetails(page*itemCount, itemCount);
            call.enqueue(new Callback<List<Details>>() {
                @Override
                public void onResponse(Call<List<Details>> call, Response<List<Details>> response) {
                    progressDialog.dismiss();
                    // originalListObjects takes the body itself, and generateDataList stores that
                    // same object in listObjects, so the identity check in the scroll listener
                    // allows paging.
                    originalListObjects = response.body();
                    generateDataList(response.body());
                }
                @Override
                public void onFailure(Call<List<Details>> call, Throwable t) {
                    // Nothing is shown once the fragment has left its activity.
                    if(getContext() == null){ return; }
                    // hide keeps the dialog object, so retry and LoadMore can show it again.
                    progressDialog.hide();
                    // The error dialog offers a retry button that calls retry.
                    errorDialog();
                    Toast.makeText(getContext(), "Unable to Connect to Server", Toast.LENGTH_LONG).show();
                    Log.getStackTraceString(t);
                }
            });

        EditText theFilter = root.findViewById(R.id.searchInput);
        theFilter.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filtering runs once the text is three characters or more long; shorter text
                // shows the full list again.
                if(s != null && s.length() > 2){
                    String filterString = s.toString().toUpperCase();
                    // It filters listObjects, the rows currently shown, which may already be
                    // narrowed by a tab or an earlier search.
                    List<Details> listSource = listObjects;
                    List<Details> filteredList = new ArrayList<>();

                    for (int i=0;i<listSource.size();i++){
                        Details data = listSource.get(i);
                        // Both sides are upper-cased, so a search for "man" matches a team named
                        // "Manchester".
                        if(data.getLeague().toUpperCase().contains(filterString) || data.getTeamOne().toUpperCase().contains(filterString) || data.getTeamTwo().toUpperCase().contains(filterString)){
                            filteredList.add(data);
                        }
                    }
                    generateDataList((filteredList));
                }else{
                    // originalListObjects may still be null here; generateDataList turns that into
                    // an empty list.
                    generateDataList((originalListObjects));
                }
            }
        });

        // On Android, Retrofit delivers callbacks on the main thread after onCreateView returns,
        // so listView is set before the first response uses it.
        listView =  root.findViewById(R.id.listView);

        //tabs
        tabLayout = root.findViewById(R.id.tabItem);
        // Default tabs, used until setTabs receives a non-empty list from the server.
        tabLayout.addTab(tabLayout.newTab().setText("ALL"));
        tabLayout.addTab(tabLayout.newTab().setText("LIVE"));
        tabLayout.addTab(tabLayout.newTab().setText("UPCOMING"));
        tabLayout.addTab(tabLayout.newTab().setText("Done"));
        // Besides the tabs, this schedules the first message fetch 8 s later.
        getTabs();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tabName = (String) tab.getText();
                // The ALL tab shows everything, and any tab shows an empty list before rows
                // arrive. Other tabs keep rows whose left-top info, league or center info contains
                // the tab text, ignoring case.
                if(tabName.equals("ALL") || originalListObjects == null){
                    // The tab filter starts from the full set, so any search text in effect is
                    // ignored.
                    generateDataList(originalListObjects);
                }else{
                    List<Details> listSource = originalListObjects;
                    List<Details> filteredList = new ArrayList<>();
                    for (int i=0;i<listSource.size();i++){
                        Details data = listSource.get(i);
                        // Tab text is lower-cased on each comparison, so the tab "LIVE" matches
                        // "Live" in any of the three fields.
                        if(data.getLeftTopInfo().toLowerCase().contains(tabName.toLowerCase()) || data.getLeague().toLowerCase().contains(tabName.toLowerCase()) || data.getCenterInfo().toLowerCase().contains(tabName.toLowerCase())){
                            filteredList.add(data);
                        }
                    }
                    generateDataList((filteredList));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //Retry
        ImageButton refreshBtn = root.findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Refetches every row loaded so far, the tabs and, 8 s later, the messages.
                retry();
            }
        });


        MobileAds.initialize(root.getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The first interstitial request waits until the ads SDK has initialized.
                reloadInterstitial();
            }
        });
        mInterstitialAd = new InterstitialAd(root.getContext());
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_home_interstitial));



        mAdView = root.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner at the bottom gets its own request; it does not touch adOnRequest.
        mAdView.loadAd(adRequest);

        //listeners
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
                adOnRequest = false;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load clears the pending flag. It is retried after 20 s, but only while
                // the fragment is resumed.
                adOnRequest = false;
                if(active){
                    // The retry is posted on a new local Handler, not the field, so onPause's
                    // removeCallbacksAndMessages does not cancel it.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            reloadInterstitial();
                        }
                    }, 20000);
                }
            }
        });
        // onResume also calls setInterval, but onInterval stops it from starting a second chain.
        setInterval();
        return root;
    }

    /**
     * Refetches everything shown so far in one request, starting at the beginning. With page 2 it
     * sends 0 and 30, then shows the full set, which drops any filter. flag_loading is not reset
     * here.
     */
    public void retry(){
        progressDialog.show();
        Call<List<Details>> call = service.getDetails(0, page*itemCount+itemCount);
        call.enqueue(new Callback<List<Details>>() {
            @Override
            public void onResponse(Call<List<Details>> call, Response<List<Details>> response) {
                progressDialog.dismiss();
                // As in the first load, both lists become the same object, so paging stays
                // possible.
                originalListObjects = response.body();
                generateDataList(response.body());
            }
            @Override
            public void onFailure(Call<List<Details>> call, Throwable t) {
                if(getContext() == null){ return; }
                progressDialog.hide();
                errorDialog();
                Toast.makeText(getContext(), "Unable to Connect to Server", Toast.LENGTH_LONG).show();
                Log.getStackTraceString(t);
            }
        });
        //Get Tabs
        getTabs();

    }

    /**
     * Requests the page after the last one and appends it to originalListObjects. Only the scroll
     * listener calls it, after setting flag_loading.
     */
    public void LoadMore(){
        page++;
        progressDialog.show();
        // After the increment, page 1 sends 10 and 10.
        Call<List<Details>> call = service.getDetails(page*itemCount, itemCount);
        call.enqueue(new Callback<List<Details>>() {
            @Override
            public void onResponse(Call<List<Details>> call, Response<List<Details>> response) {
                progressDialog.dismiss();
                // New rows are appended to the full set, which is then shown. This drops any
                // search or tab filter in effect. Paging goes on while pages bring rows.
                if(originalListObjects != null && response.body() != null){
                    // This appends in place to the list the adapter already holds;
                    // generateDataList then builds a new adapter over it.
                    originalListObjects.addAll(response.body());
                    flag_loading = response.body().isEmpty();
                }
                generateDataList(originalListObjects);
            }
            @Override
            public void onFailure(Call<List<Details>> call, Throwable t) {
                if(getContext() == null){ return; }
                progressDialog.hide();
                errorDialog();
                Toast.makeText(getContext(), "Unable to Connect to Server", Toast.LENGTH_LONG).show();
                Log.getStackTraceString(t);
            }
        });
        //Get Tabs
        getTabs();
    }

    /**
     * Fetches the tab list and posts a message fetch on the shared handler. Each call adds one
     * more pending fetch; onPause removes any still waiting.
     */
    public void getTabs(){
        Call<List<Tabs>> call = service.getTabs();
        call.enqueue(new Callback<List<Tabs>>() {
            @Override
            public void onResponse(Call<List<Tabs>> call, Response<List<Tabs>> response) {
                // The body may be null; setTabs then keeps the current tabs.
                List<Tabs> tabs = response.body();
                setTabs(tabs);
            }
            @Override
            public void onFailure(Call<List<Tabs>> call, Throwable t) {
                Log.getStackTraceString(t);
            }
        });

        // The message fetch runs 8 s after the tab request.
        handler.postDelayed(new Runnable() {
            public void run() {
                getMessage();
            }
        }, 8000);
    }

    public void setTabs(List<Tabs> tabs){
        // A missing or empty tab list keeps the tabs already shown.
        if(tabs != null && tabs.size() > 0){
            tabLayout.removeAllTabs();
            for (int i = 0; i < tabs.size(); i++) {
                // The server's tab texts become the strings the tab listener matches rows against.
                tabLayout.addTab(tabLayout.newTab().setText(tabs.get(i).getText()));
            }
        }
    }

    public void getMessage(){
        Call<List<Message>> call = service.getMessages();
        call.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                // processMessages reads resources, which needs an attached fragment, so a reply
                // arriving after detach is dropped.
                if(getContext() == null){ return; }
                List<Message> messages = response.body();
                processMessages(messages);
            }
            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                Log.getStackTraceString(t);
            }
        });
    }

    /**
     * The first matching message decides: at index 0 it opens a dialog, at a later index one
     * refetch runs 10 s later instead.
     */
    public void processMessages(List<Message> messages){
        if(messages != null && messages.size() > 0){
            for (int i = 0; i < messages.size(); i++) {
               // An empty app id or version means the message applies to every build; otherwise
               // the app's resource string must occur inside it. For messages [A not matching, B
               // matching], B is found at index 1, so no dialog opens and another fetch runs 10 s
               // later.
               if(messages.get(i).getAppId().isEmpty() || messages.get(i).getAppId().contains(getResources().getString(R.string.app_id))){
                   if(messages.get(i).getAppVersion().isEmpty() || messages.get(i).getAppVersion().contains(getResources().getString(R.string.app_version))){
                       if(i == 0){
                           showMessage(messages.get(i));
                       }else{
                           // While the first match stays past index 0, this repeats every 10 s
                           // until onPause clears the handler.
                           handler.postDelayed(new Runnable() {
                               public void run() {
                                   getMessage();
                               }
                           }, 10000);
                       }
                       break;
                   }
               }
            }
        }
    }

    /**
     * Builds a dialog from the server's message: title, text, two buttons and an optional image.
     */
    public void showMessage(final Message msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(root.getContext());
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.custom_alert_dialog, null);
        ImageView imageView = view.findViewById(R.id.dialog_imageview);
        // Not cancellable, so only one of the two buttons closes it.
        builder.setTitle(msg.getTitle())
                .setCancelable(false)
                .setMessage(msg.getMessage())
                .setPositiveButton(msg.getPositiveBtn(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // An empty link makes the positive button only close the dialog; otherwise
                        // the link is opened with ACTION_VIEW.
                        if(!msg.getPositiveBtnLink().isEmpty()){
                            //handle link to open
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(msg.getPositiveBtnLink()));
                            startActivity(browserIntent);
                        }
                    }
                })
                .setNegativeButton(msg.getNegativeBtn(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // The image view is only attached when an image URL is given. bgColor must then be a
        // string Color.parseColor accepts, such as #RRGGBB.
        if(!msg.getImgUrl().isEmpty()){
            Picasso.with(getContext()).load(msg.getImgUrl()).into(imageView);
            builder.setView(view);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setBackgroundColor(Color.parseColor(msg.getBgColor()));
        }
        builder.show();
    }

     /**
      * Reuses the fragment-wide builder, so each call shows a new dialog with the same content.
      * Pressing retry can lead to another error dialog if the request fails again.
      */
     public void errorDialog(){
        if(builder != null){
            builder.setTitle(getResources().getString(R.string.msg_oops))
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.msg_no_server))
                    .setPositiveButton(getResources().getString(R.string.option_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           retry();
                           dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //reload matches and tabs
        retry();
        active = true;
        setInterval();
    }

    @Override
    public void onPause() {
        active = false;
        // onResume fetches the messages and starts the interval again.
        handler.removeCallbacksAndMessages(null);
        // This matters when the chain was removed before its first run, which would leave
        // onInterval true and keep onResume from starting a new chain.
        onInterval = false;
        super.onPause();
    }

    private void setInterval() {
        // onInterval blocks a second chain until this one first runs. onPause removes the chain
        // and onResume starts it again.
        if(!onInterval){
            onInterval = true;
            final Runnable runnable =
                    new Runnable() {
                        // Skips the request while a load is pending, so at most one interstitial
                        // load is in flight.
                        public void run() {
                            if(!adOnRequest){
                                reloadInterstitial();
                            }
                            // After the first run, a later setInterval call would start a second
                            // chain beside this one; only onPause stops both.
                            onInterval = false;
                            // Reposts itself, so it runs every 30 s until the handler is cleared.
                            handler.postDelayed(this, 30000);
                        }
                    };
            handler.postDelayed(runnable, 30000);
        }
    }

    /**
     * Shows the ad if one is loaded, then asks for the next. Clearing adOnRequest first lets
     * reloadInterstitial send that request.
     */
    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            adOnRequest = false;
        }
        reloadInterstitial();
    }

    /**
     * Sends an interstitial load unless one is already pending; the ad listener later clears
     * adOnRequest.
     */
    public void reloadInterstitial() {
        if(!adOnRequest){
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            adOnRequest = true;
        }
    }

    /**
     * Shows detailsList through a new adapter and attaches fresh scroll and click listeners on
     * every call.
     */
    private void generateDataList(List<Details> detailsList) {
        if(detailsList == null)
        {
            // An empty list is never the same object as originalListObjects, so a null body also
            // blocks paging.
            detailsList = Collections.emptyList();
        }
        listObjects = detailsList;
        adapter = new MyAdapter(root.getContext(), listObjects);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Loads more once the last visible row is within 6 of the end. With first 0,
                // visible 5 and total 10, 0 + 5 + 6 = 11 >= 10, so it fires. An empty list, or one
                // narrowed by search or a tab, never pages. flag_loading is set before the call so
                // that later scroll events do not fire it again.
                if(firstVisibleItem + visibleItemCount + 6 >= totalItemCount && totalItemCount !=0 && flag_loading == false && listObjects == originalListObjects){
                    flag_loading = true;
                    //do the api call from here
                    LoadMore();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When an ad is ready, the stream waits until the ad closes; otherwise it opens
                // right away.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    adOnRequest = false;
                    // This replaces the listener set in onCreateView. From here on, loaded ads are
                    // not shown on their own, and a failed load only clears the pending flag.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Asks for the next interstitial as soon as this one closes.
                            reloadInterstitial();
                            // Rows with an empty stream link open nothing. The closure reads
                            // listObjects when the ad closes, not when the row was tapped.
                            if(!listObjects.get(position).getStreamLink().isEmpty()) {
                                final Intent i = new Intent(root.getContext(), StreamPlayer.class);
                                // The stream URL and its request headers go to StreamPlayer under
                                // these four extra keys.
                                i.putExtra("url", listObjects.get(position).getStreamLink());
                                i.putExtra("agent", listObjects.get(position).getAgent());
                                i.putExtra("referer", listObjects.get(position).getReferer());
                                i.putExtra("origin", listObjects.get(position).getOrigin());
                                startActivity(i);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            adOnRequest = false;
                        }
                    });
                }else{
                    // No ad is ready, so the stream opens at once with the same extras.
                    if(!listObjects.get(position).getStreamLink().isEmpty()) {
                        final Intent i = new Intent(root.getContext(), StreamPlayer.class);
                        i.putExtra("url", listObjects.get(position).getStreamLink());
                        i.putExtra("agent", listObjects.get(position).getAgent());
                        i.putExtra("referer", listObjects.get(position).getReferer());
                        i.putExtra("origin", listObjects.get(position).getOrigin());
                        startActivity(i);
                    }
                }
            }
        });
    }

}
