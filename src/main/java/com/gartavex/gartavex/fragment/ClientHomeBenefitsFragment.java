/*
 * Drives a benefits home screen with five parts: a paged strip of walkthrough videos with one tab
 * per video, a row of suggestion tiles, category buttons that load choice cards, plus-benefit
 * cards, and a cart button with an item count. Every section starts hidden, and each one is filled
 * and shown by an observer on the view model's live data. Each setter is also called once with the
 * value already cached. Only one ExoPlayer exists at a time, shared through currentPlayer and
 * currentPlayingVideo. Scroll targets and tab requests from selectPart are held until loading ends
 * or categories arrive. Finished videos are recorded in a shared completion store, which drives
 * the tab marks and a walkthrough-complete event.
 */
package com.gartavex.gartavex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientHomeBenefitsViewModel;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.ShoppingCartActivity;
import com.gartavex.gartavex.data.providers.ProviderServiceCards;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsCategories;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsCategory;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsList;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsRecord;
import com.gartavex.gartavex.data.relocationbenefits.Orders;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.datasource.HomeDataSource;
import com.gartavex.gartavex.datasource.PlusBenefitDataSource;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ProviderResultBundle;
import com.gartavex.gartavex.utils.ProviderResultManager;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.utils.VideoCompletionDatabase;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.CountingImageButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.navigation.SelectedTabLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

public class ClientHomeBenefitsFragment extends BaseFragment
{
    /**
     * The single player shared by all video pages; startVideo creates it, and reset or the next
     * startVideo releases it and sets it back to null.
     */
    private ExoPlayer currentPlayer;

    /**
     * Stays null until a work order arrives; until then, card taps and provider card data are
     * ignored.
     */
    private ProviderResultManager manager;
    private ScrollView scrollView;
    private SwipeToRefresh swipeToRefresh;
    private HomeDataSource dataSource;

    private VideoPagerAdapter videoAdapter;
    private ViewPager videoPager;
    private LinearLayout videoContainer;

    private SelectedTabLayout tabLayout;

    private LinearLayout suggestionsContainer;
    private LinearLayout suggestionListContainer;

    private CountingImageButton cartButton;

    private PlusBenefitDataSource plusBenefitDataSource;
    private LinearLayout plusBenefitsContainer;
    private LabelView plusBenefitsMoreButton;
    private ComplexLayoutView plusBenefitsCards;

    private LinearLayout choiceContainer;
    private LabelView choiceLearnMoreButton;
    private LinearLayout choiceCategories;
    private ComplexLayoutView choiceCards;

    private ClientHomeBenefitsViewModel model;

    /**
     * The page that owns currentPlayer, set at the end of startVideo and cleared when the pager
     * starts moving.
     */
    private VideoPage currentPlayingVideo;
    /**
     * Ratio of screen dpi to the 160 dpi baseline, e.g. 480 dpi gives 3.0; dp sizes for tiles,
     * buttons and margins are multiplied by it.
     */
    private float density;
    /**
     * Parallel to the category array, in the same order; selectCategory marks only the entry at
     * the chosen index as selected.
     */
    private SubmitButton serviceButtons[];
    /**
     * Section code waiting to be scrolled to; it is cleared only after a successful scroll.
     */
    private String scrollDestination;
    /**
     * Category name or id requested through selectPart, applied once categories are loaded and
     * then cleared.
     */
    private String selectedTab;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_clienthome_benefits, null);
        density=getContext().getResources().getDisplayMetrics().densityDpi/ (float) DisplayMetrics.DENSITY_DEFAULT;
        scrollView=(ScrollView)view.findViewById(R.id.scrollView);
        swipeToRefresh=(SwipeToRefresh)view.findViewById(R.id.swipeToRefresh);
        cartButton=(CountingImageButton)view.findViewById(R.id.cartButton);

        videoContainer=(LinearLayout)view.findViewById(R.id.videoContainer);
        videoPager=(ViewPager)view.findViewById(R.id.videoPager);
        tabLayout=(SelectedTabLayout) view.findViewById(R.id.videoTabLayout);

        suggestionsContainer=(LinearLayout)view.findViewById(R.id.suggestionContainer);
        suggestionListContainer=(LinearLayout)view.findViewById(R.id.suggestionListContainer);

        choiceContainer=(LinearLayout)view.findViewById(R.id.choiceContainer);
        choiceLearnMoreButton=(LabelView)view.findViewById(R.id.choiceLearnMoreButton);
        choiceCategories=(LinearLayout)view.findViewById(R.id.choiceCategories);
        choiceCards=(ComplexLayoutView)view.findViewById(R.id.choiceCards);

        plusBenefitsContainer=(LinearLayout)view.findViewById(R.id.plusBenefitsContainer);
        plusBenefitsMoreButton=(LabelView)view.findViewById(R.id.plusBenefitsMoreButton);
        plusBenefitsCards=(ComplexLayoutView)view.findViewById(R.id.plusBenefitsCards);

        // Pull-to-refresh reruns the same request made at creation; the running-data observer
        // below turns the spinner off.
        swipeToRefresh.setOnRefreshListener(()->model.runNetworkRequest());


        int width=getResources().getDisplayMetrics().widthPixels;
        int padding=(int)(16*getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params=videoPager.getLayoutParams();
        // The pager gets a 854:480 aspect over the width minus 16 dp of padding, then the padding
        // is added back. For example, width 1080 at density 3 gives padding 48, and 1032*480/854 ≈
        // 580.04 plus 48 gives 628 px.
        params.height=(int)((width-padding)*480f/854f+padding);
        videoPager.setLayoutParams(params);

        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener(){
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY){
                // Each scroll step lets both card views recompute which of their cards are on
                // screen.
                choiceCards.refreshVisibility();
                plusBenefitsCards.refreshVisibility();
                if(currentPlayingVideo != null)
                    currentPlayingVideo.hideVideoMediaController();
            }
        });

        // Sections stay hidden until their setter receives non-empty data.
        videoContainer.setVisibility(View.GONE);
        suggestionsContainer.setVisibility(View.GONE);
        choiceContainer.setVisibility(View.GONE);
        plusBenefitsContainer.setVisibility(View.GONE);

        suggestionListContainer.removeAllViews();

        // Initialize the PagerAdapter.
        videoAdapter=new VideoPagerAdapter();
        videoPager.setAdapter(videoAdapter);
        // Binding the tabs to the pager gives one tab per video, which refreshCompletedVideos
        // marks by index.
        tabLayout.setupWithViewPager(videoPager);

        videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Any pager movement, even a partial drag, stops and releases the playing video
                // and forgets its page.
                if(currentPlayingVideo != null)
                {
                    currentPlayingVideo.reset();
                    currentPlayingVideo=null;
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                try
                {
                    // Any failure while reading the record or sending the swipe event is
                    // swallowed, so paging itself is never interrupted.
                    BenefitsRecord video=videoAdapter.vlist[position];
                    Properties properties=new Properties();
                    properties.put("link_id", video.id);
                    properties.put("link_title", video.title);
                    properties.put("link_url", video.url);
                    properties.put("section", "Benefits Walkthrough Videos");
                    analyticsTrack("Swipe", properties);
                }
                catch(Throwable throwable)
                {
                    // ignore
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // Shows zero until orders data arrives through the observer below.
        cartButton.setCount(0);
        cartButton.setOnClickListener((v)->{
            Intent intent=new Intent(getActivity(), ShoppingCartActivity.class);
            startActivity(intent);
        });

        // Card taps are forwarded only once setWorkOrder has built a manager, and every choice
        // card is laid out at half size.
        dataSource=new HomeDataSource() {
            @Override
            protected void openCard(View v, int section, int row, DataResult result) {
                if(manager != null)
                    manager.openProviderCard(result, (StartCardView)v);
            }

            @Override
            public ComplexLayoutView.ViewLayout layoutSize(int width, int height) {
                return ComplexLayoutView.ViewLayout.VIEWLAYOUT_HALF;
            }
        };
        choiceCards.setDataSource(dataSource);

        plusBenefitDataSource=new PlusBenefitDataSource(getActivity());
        plusBenefitsCards.setHalfSize(true);
        plusBenefitsCards.setDataSource(plusBenefitDataSource);

        // The view model is scoped to the fragment, so its live data outlives a recreated view.
        // Each observer uses the view lifecycle, and each setter is also called directly so cached
        // data appears at once.
        model=new ViewModelProvider(this).get(ClientHomeBenefitsViewModel.class);
        addFailureObserver(model);

        // Work order is handled before provider card data, so the direct startProviderCard call
        // below can use a manager built from a cached work order.
        model.getWorkOrderRecord().observe(getViewLifecycleOwner(), (data)->setWorkOrder(data));
        setWorkOrder(model.getWorkOrderRecord().getValue());

        model.getVideoLiveData().observe(getViewLifecycleOwner(), (data)->setVideoList(data));
        setVideoList(model.getVideoLiveData().getValue());

        model.getSuggestionsData().observe(getViewLifecycleOwner(), (data)->setSuggestions(data));
        setSuggestions(model.getSuggestionsData().getValue());

        model.getCategoriesData().observe(getViewLifecycleOwner(), (data)->setChoiceCategories(data));
        setChoiceCategories(model.getCategoriesData().getValue());

        model.getCategoryData().observe(getViewLifecycleOwner(), (data)->setChoiceCategoryData(data));
        setChoiceCategoryData(model.getCategoryData().getValue());

        model.getPlusBenefitsData().observe(getViewLifecycleOwner(), (data)->setPlusBenefitsData(data));
        setPlusBenefitsData(model.getPlusBenefitsData().getValue());

        model.getOrdersData().observe(getViewLifecycleOwner(), (data)->setCartButtonCount(data));
        setCartButtonCount(model.getOrdersData().getValue());

        model.getProviderCardData().observe(getViewLifecycleOwner(), new Observer<ProviderResultBundle>(){
            @Override
            public void onChanged(ProviderResultBundle data)
            {
                // Provider card data arriving before any work order is dropped.
                if(manager == null)
                    return;
                manager.startProviderCard(data);
            }
        });
        if(manager != null)
            manager.startProviderCard(model.getProviderCardData().getValue());

        // The running flag drives the refresh spinner. When it turns false, the pending scroll
        // target is tried, because sections only become visible once their data has arrived. A
        // null value is ignored.
        model.getRunningData().observe(getViewLifecycleOwner(), (data)->{
            if(data != null)
            {
                swipeToRefresh.setRefreshing(data);
                if(!data)
                    scrollToDestination();
            }
        });
        // A fresh request is started every time the view is created.
        model.runNetworkRequest();

        // On each cart-updated notification the fragment asks the view model for order data again;
        // the orders observer then updates the count.
        NotificationCenter.shared.addObserver(this, ShoppingCartHelper.NOTIFICATION_CART_UPDATED, (notification)->{
            model.getOrderData();
        });

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops and releases playback on pause. currentPlayingVideo is kept, and a later reset is
        // harmless because currentPlayer is then null.
        if(currentPlayingVideo != null)
            currentPlayingVideo.reset();
    }

    /**
     * Stores a section code and an optional category to select, applied now or after loading ends.
     */
    public void selectPart(@Nullable String position, @Nullable String topTab, @Nullable String bottomTab)
    {
        scrollDestination=position;
        Boolean loading=model.getRunningData().getValue();
        // Scrolls immediately only when the running flag is explicitly false; null or true leaves
        // it to the running-data observer.
        if(Boolean.FALSE.equals(loading))
            scrollToDestination();

        if(topTab != null || bottomTab != null)
        {
            // The top tab wins over the bottom one, e.g. topTab null and bottomTab "Moving" gives
            // selectedTab "Moving".
            selectedTab=topTab;
            if(topTab == null)
                selectedTab=bottomTab;
            selectSelectedTab();
        }
    }

    /**
     * Maps four section codes to their containers. An unknown code returns early and leaves
     * scrollDestination set. Only the plus-benefits section is scrolled a second time.
     */
    private void scrollToDestination()
    {
        if(scrollDestination == null)
            return;

        View target;
        boolean scroll=false;

        if(scrollDestination.contentEquals("R017"))
            target=videoContainer;
        else if(scrollDestination.contentEquals("R018"))
            target=suggestionsContainer;
        else if(scrollDestination.contentEquals("R019"))
            target=choiceContainer;
        else if(scrollDestination.contentEquals("R020"))
        {
            target=plusBenefitsContainer;
            scroll=true;
        }
        else
            return;
        if(target.getVisibility() != View.VISIBLE)
            return; // section has not appeared, so scroll later

        if(target != null)
        {
            // Moves the scroll position to the section's top offset.
            scrollView.scrollTo(0, target.getTop());

            if(scroll) // repeat the scroll after a short delay
            {
                // The delayed scroll re-reads getTop() 50 ms later, so a position that shifts once
                // pending layout finishes is still reached.
                View bigTarget=target;
                scrollView.postDelayed(() -> {
                    scrollView.scrollTo(0, bigTarget.getTop());
                }, 50);
            }
        }

        // Clearing here means each request is applied once; hidden sections return earlier and
        // keep it for the next attempt.
        scrollDestination=null;
    }

    private void setPlusBenefitsData(BenefitsList data)
    {
        // Null means not loaded yet and leaves the section as it is; an empty or null array hides
        // it.
        if(data == null)
            return;

        if(data.data == null || data.data.length == 0)
            plusBenefitsContainer.setVisibility(View.GONE);
        else
        {
            plusBenefitsContainer.setVisibility(View.VISIBLE);
            plusBenefitDataSource.setData(data.data);
            plusBenefitsCards.refreshContents();
        }
    }

    private void setWorkOrder(WorkOrderData data)
    {
        if(data == null)
            return;

        // Each new work order replaces the manager with one bound to its id, whose callbacks
        // delegate to the view model.
        manager=new ProviderResultManager((BaseNetworkActivity)getActivity(), data.getId()) {
            @Override
            public boolean isLoadingProviderCardData() {
                return model.isLoadingProviderCardData();
            }

            @Override
            public void loadProviderCard(DataResult data) {
                model.loadProviderCard(data);
            }

            @Override
            public void clearProviderCardData()
            {
                // Setting null triggers the provider card observer, which passes null on to
                // startProviderCard.
                model.getProviderCardData().setValue(null);
            }
        };
    }

    /**
     * Tests one bit of the feature mask, e.g. features 0b0110 with feature 0b0010 gives true; with
     * no features loaded it gives false.
     */
    private boolean hasFeature(long feature)
    {
        Long featuresData=model.getFeaturesLiveData().getValue();
        if(featuresData == null)
            return false;
        return (featuresData & feature) != 0;
    }

    private void setVideoList(BenefitsList data)
    {
        if(data == null)
            return;
        // The adapter is updated before visibility, and tab completion marks are then recomputed
        // for the new list.
        videoAdapter.setVideoList(data);
        if(data.data.length == 0)
            videoContainer.setVisibility(View.GONE);
        else
            videoContainer.setVisibility(View.VISIBLE);
        refreshCompletedVideos();
    }

    private void setSuggestions(BenefitsList data)
    {
        if(data == null)
            return;
        if(data.data.length == 0)
            suggestionsContainer.setVisibility(View.GONE);
        else
            suggestionsContainer.setVisibility(View.VISIBLE);

        // Tiles are rebuilt from scratch on every call, so repeated data does not duplicate them.
        suggestionListContainer.removeAllViews();
        LayoutInflater inflater=LayoutInflater.from(getContext());
        for(BenefitsRecord suggestion: data.data)
        {
            View view=inflater.inflate(R.layout.cell_benefit_suggestion, null);
            // Each tile is 180 dp wide, e.g. 540 px at density 3.0.
            view.setLayoutParams(new ViewGroup.LayoutParams((int)(180*density), ViewGroup.LayoutParams.WRAP_CONTENT));
            suggestionListContainer.addView(view);

            AnimatedImageView backgroundImage=(AnimatedImageView)view.findViewById(R.id.backgroundImage);
            LabelView titleText=(LabelView)view.findViewById(R.id.titleText);
            titleText.setText(suggestion.title);
            backgroundImage.setMedia(suggestion.media.get("cover"));
            backgroundImage.setOnClickListener((v)->{
                // Each tap opens the record's own url with its url type through the shared
                // dispatcher.
                URLDispatcher.shared.openURL(suggestion.url, suggestion.urlType, getActivity());
            });
        }
    }

    /**
     * Builds one 160x44 dp button per category with an 8 dp right margin, filling serviceButtons
     * in the same order. The container is made visible only when the choice-benefits feature bit
     * is set; this method never hides it.
     */
    private void setChoiceCategories(BenefitsCategories result)
    {
        if(result == null)
            return;

        // feature flag that enables the category choice section
        if(hasFeature(WorkOrderFeatures.hasChoiceBenefits))
            choiceContainer.setVisibility(View.VISIBLE);

        BenefitsCategory[] data=result.data;
        LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        serviceButtons=new SubmitButton[result.data.length];

        choiceCategories.removeAllViews();
        int buttonIndex=0;
        for(final BenefitsCategory category: data)
        {
            View view=inflater.inflate(R.layout.card_relocationcategory, null);
            SubmitButton button=(SubmitButton)view.findViewById(R.id.button);
            button.setText(category.name);
            // A per-iteration copy of the index for the listener, since buttonIndex keeps
            // changing.
            int categoryIndex=buttonIndex;

            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)(160*density), (int)(44*density));
            params.rightMargin=(int)(8*density);
            choiceCategories.addView(button, params);

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Properties properties=new Properties();
                    properties.put("service_category_name", category.name);
                    properties.put("service_category_id", category.id);
                    analyticsTrack("Select Service Category", properties);

                    selectCategory(categoryIndex, category);
                }
            });
            serviceButtons[buttonIndex++]=button;
        }

        // A pending tab from selectPart takes priority; otherwise the first category is selected.
        // An empty list selects nothing.
        if(selectedTab != null)
            selectSelectedTab();
        else if(data.length > 0)
            selectCategory(0, data[0]);
    }

    /**
     * Picks the first category whose name or numeric id matches selectedTab, ignoring case, e.g.
     * "42" matches a category with id 42. Without a match it falls back to the first category. If
     * categories are not loaded, selectedTab is kept so setChoiceCategories can apply it later.
     */
    private void selectSelectedTab()
    {
        if(selectedTab == null)
            return;

        BenefitsCategories categoriesData=model.getCategoriesData().getValue();
        if(categoriesData == null)
            return;

        boolean found=false;
        for(int i=0; i<categoriesData.data.length; i++)
        {
            String idString=String.valueOf(categoriesData.data[i].id);
            if(categoriesData.data[i].name.equalsIgnoreCase(selectedTab) || idString.equalsIgnoreCase(selectedTab))
            {
                selectCategory(i, categoriesData.data[i]);
                found=true;
                break;
            }
        }
        if(!found && categoriesData.data.length > 0)
            selectCategory(0, categoriesData.data[0]);

        // Cleared once categories are available, whether or not a match was found.
        selectedTab=null;
    }

    /**
     * Highlights the button at index, tracks the choice, and asks the view model for that
     * category. The cards come back through the category observer into setChoiceCategoryData.
     */
    private void selectCategory(int index, BenefitsCategory category)
    {
        for(int i=0; i<serviceButtons.length; i++)
            serviceButtons[i].setSelected(i == index);

        Properties properties=new Properties();
        properties.put("category", category.name);
        properties.put("categoryID", category.id);
        analyticsTrack("Home Select Category", properties);

        model.loadCategoryByID(category.id);
    }

    private void setChoiceCategoryData(ProviderServiceCards data)
    {
        if(data == null)
            return;

        // Replaces the choice cards with the loaded category's cards and redraws.
        dataSource.setData(data.getCards());
        choiceCards.refreshContents();
    }

    /**
     * Pages the walkthrough videos, building one VideoPage per position from vlist.
     */
    private class VideoPagerAdapter extends PagerAdapter
    {
        private BenefitsRecord vlist[];

        @Override
        public int getCount()
        {
            return vlist == null ? 0 : vlist.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are VideoPage objects, matched to their views through rootView.
            return view == ((VideoPage)object).rootView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            LayoutInflater inflater=LayoutInflater.from(container.getContext());
            View root=inflater.inflate(R.layout.card_benefit_video, null);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The page's view must be added to the container here; the returned VideoPage is the
            // key the pager keeps.
            container.addView(root);
            return new VideoPage(vlist[position], root);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            VideoPage page=(VideoPage)object;
            container.removeView(page.rootView);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so a
            // replaced list shows its new records.
            return POSITION_NONE;
        }

        public void setVideoList(BenefitsList videoList)
        {
            this.vlist=videoList.data;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of one video page and swaps between its cover with a play button and the
     * player view.
     */
    private class VideoPage implements View.OnAttachStateChangeListener
    {
        public final BenefitsRecord vrecord;
        public final BorderedImageView backgroundImage;
        public final PlayerView playerView;
        public final ImageButton playButton;
        public final View rootView;
        public final ViewGroup videoContainer;

        public VideoPage(BenefitsRecord record, View root)
        {
            vrecord=record;
            rootView=root;

            playerView=(PlayerView)rootView.findViewById(R.id.video);
            playButton=(ImageButton)rootView.findViewById(R.id.videoPlay);
            videoContainer=(ViewGroup)rootView.findViewById(R.id.videoContainer);
            backgroundImage=(BorderedImageView)rootView.findViewById(R.id.backgroundImage);

            // Each record is expected to carry a "cover" media entry.
            backgroundImage.loadUrlImage(vrecord.media.get("cover").getUrl());

            playerView.setVisibility(View.GONE);
            playButton.setOnClickListener((v)->startVideo());
        }

        /**
         * Shows the player view, then releases any existing player. If a page owns that player,
         * the page's reset is used, which also restores its cover; otherwise the player is
         * released directly. A new player then starts this record at media index 0, 1 ms, and
         * plays once prepared.
         */
        private void startVideo()
        {
            playButton.setVisibility(View.GONE);
            backgroundImage.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);

            // Stop current video and clear resources
            if(currentPlayer != null)
            {
                if(currentPlayingVideo != null)
                    currentPlayingVideo.reset();
                else
                {
                    // In this case currentPlayingVideo wasn't used to reset() it, so set currentPlayer to null
                    currentPlayer.release();
                    currentPlayer=null;
                }
            }

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(vrecord.url)
                    .build();

            currentPlayer = new ExoPlayer.Builder(getContext()).build();
            playerView.setPlayer(currentPlayer);
            currentPlayer.addMediaItem(mediaItem);
            currentPlayer.setPlayWhenReady(true);
            currentPlayer.seekTo(0, 1);
            currentPlayer.prepare();

            currentPlayer.addListener(new Player.Listener()
            {
                @Override
                public void onPlaybackStateChanged(int state)
                {
                    // On reaching the end, the player is released, the cover comes back, and the
                    // video is recorded as complete.
                    if(state == Player.STATE_ENDED)
                    {
                        reset();
                        setVideoComplete(vrecord);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying)
                {
                    // Each change of the playing state is tracked as a pause or play event.
                    if (!isPlaying)
                    {
                        Properties properties = new Properties();
                        properties.put("link_id", vrecord.id);
                        properties.put("link_title", vrecord.title);
                        properties.put("link_url", vrecord.url);
                        properties.put("section", "Benefits Walkthrough Videos");
                        properties.put("action", "paused");
                        analyticsTrack("Video", properties);
                    }
                    else
                    {
                        Properties properties=new Properties();
                        properties.put("link_id", vrecord.id);
                        properties.put("link_title", vrecord.title);
                        properties.put("link_url", vrecord.url);
                        properties.put("section", "Benefits Walkthrough Videos");
                        properties.put("action", "play");
                        analyticsTrack("Video", properties);
                    }
                }
            });

            // Marks this page as owner, so the next startVideo or pager move resets it.
            currentPlayingVideo=this;
        }

        public void hideVideoMediaController()
        {
        }

        /**
         * Releases whichever player is current, not only one this page started. A pause event is
         * tracked only if it was playing at that moment. The player is detached from the view
         * before release, and the cover and play button return either way.
         */
        public void reset()
        {
            if(currentPlayer != null)
            {
                if(currentPlayer.isPlaying())
                {
                    Properties properties=new Properties();
                    properties.put("link_id", vrecord.id);
                    properties.put("link_title", vrecord.title);
                    properties.put("link_url", vrecord.url);
                    properties.put("section", "Benefits Walkthrough Videos");
                    properties.put("action", "paused");
                    analyticsTrack("Video", properties);
                }
                playerView.setPlayer(null);
                currentPlayer.release();
                currentPlayer=null;
            }
            playerView.setVisibility(View.GONE);
            backgroundImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onViewAttachedToWindow(View v){
        }

        @Override
        public void onViewDetachedFromWindow(View v){
            // When called on detach, releases the shared player and restores this page's cover.
            reset();
        }
    }

    private void setVideoComplete(BenefitsRecord record)
    {
        // Tab marks and the all-complete check run only when setVideoCompleted returns true; the
        // done event is tracked on every call.
        if(VideoCompletionDatabase.shared.setVideoCompleted(record.url))
        {
            refreshCompletedVideos();
            validateAllComplete();
        }

        Properties properties=new Properties();
        properties.put("link_id", record.id);
        properties.put("link_title", record.title);
        properties.put("link_url", record.url);
        properties.put("section", "Benefits Walkthrough Videos");
        properties.put("action", "done");
        analyticsTrack("Video", properties);
    }

    /**
     * Returns at the first video not yet completed. With zero videos the loop is skipped and the
     * event is still sent.
     */
    private void validateAllComplete()
    {
        VideoCompletionDatabase database=VideoCompletionDatabase.shared;
        for(int i=0; i<videoAdapter.getCount(); i++)
        {
            BenefitsRecord vitem=videoAdapter.vlist[i];
            if(database.isVideoCompleted(vitem.url) == false)
                return;
        }
        analyticsTrack("Walkthrough Complete");
    }

    private void setCartButtonCount(Orders result)
    {
        // Null counts as zero; only open items are counted.
        int count=result == null ? 0 : result.getOpenItems().length;
        cartButton.setCount(count);
    }

    private void refreshCompletedVideos()
    {
        VideoCompletionDatabase database=VideoCompletionDatabase.shared;
        for(int i=0; i<videoAdapter.getCount(); i++)
        {
            BenefitsRecord vitem=videoAdapter.vlist[i];
            // Marks are both set and cleared, so every index in the current list reflects the
            // database after a list change.
            if(database.isVideoCompleted(vitem.url))
                tabLayout.setCompletedIndex(i);
            else
                tabLayout.clearCompletedIndex(i);
        }
    }
}
