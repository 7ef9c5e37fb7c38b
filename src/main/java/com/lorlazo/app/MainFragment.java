/*
 * Builds the home screen: a themed header showing civil and Hebrew dates and the parsha, a grid of
 * menu items, and a footer. On a fresh load, onViewLoaded finds the views and applies the theme
 * from MyApplication, which inflates the header and records headerStyle and layoutStyle. It then
 * wires footer clicks to the activity's footer listener and builds the grid. On every load it
 * refreshes the dates and asks the activity to refresh its data. When that refresh finishes, a
 * callback reapplies the cached data, redraws the grid and sets the sponsor line. GridAdapter and
 * GridSpanSizeLookup lay out three columns and stretch a lone last item across its row.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrirex.app.managed.ManagedFragment;
import com.zenrirex.jewishutil.HebrewDate;
import com.zenrirex.jewishutil.Parsha;
import com.zenrirex.util.DateUtil;
import com.zenrirex.widget.AutoShrinkTextView;
import com.zenrirex.widget.BaseViewHolder;
import com.lorlazo.app.model.MenuItem2;
import com.lorlazo.app5968.R;

public class MainFragment extends BaseFragment {

    private RelativeLayout rootLayout;
    private FrameLayout headerFrame;
    private RecyclerView navRecycler;
    private RelativeLayout footerLayout;
    private TextView shareAltText;
    private ImageView poweredByImage;
    private TextView otherAppsText;

    /**
     * Created in setupGrid and used by GridSpanSizeLookup and by the refresh callback in
     * loadSponsor, both of which assume setupGrid has already run.
     */
    private GridAdapter adapter;

    public enum HeaderStyle {
        DEFAULT,
        LIGHT_IMAGE_HEADER;

    }

    public enum LayoutStyle {
        NORMAL,
        LIGHT
    }

    /**
     * headerStyle is set by setupHeader and read by applyLightTheme. layoutStyle is set by the two
     * theme methods and read when the grid is built.
     */
    private HeaderStyle headerStyle;
    private LayoutStyle layoutStyle;

    @Override
    public String getTitle(Context context) {
        // The title is a fixed string rather than a resource, so it does not change with the
        // device language.
        return "Example Congregation";
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findView(R.id.layRoot);
        headerFrame = (FrameLayout) findView(R.id.frameHeader);
        navRecycler = (RecyclerView) findView(R.id.navGrid);
        footerLayout = (RelativeLayout) findView(R.id.layFooter);
        shareAltText = (TextView) findView(R.id.tvShareAlt);
        poweredByImage = (ImageView) findView(R.id.ivPoweredByLorlaZo);
        otherAppsText = (TextView) findView(R.id.tvOtherJewishApps);
    }





    /**
     * Looked up by initDateViews, which setupHeader calls only after inflating the chosen header
     * layout into headerFrame.
     */
    private ImageView logoImage;
    private LinearLayout datesBackground;
    private AutoShrinkTextView englishDateView, hebrewDateEngView,
            hebrewDateHebView, parshaView, parshaHebView;
    private TextView sponsorText;
    private ImageView headerImage;


    private void initDateViews() {
        logoImage = (ImageView) findView(R.id.ivLogo);
        datesBackground = (LinearLayout) findView(R.id.layoutDatesBg);
        englishDateView = (AutoShrinkTextView) findView(R.id.tvEnglishDate);
        hebrewDateEngView = (AutoShrinkTextView) findView(R.id.tvHebrewDateEng);
        hebrewDateHebView = (AutoShrinkTextView) findView(R.id.tvHebrewDateHeb);
        parshaView = (AutoShrinkTextView) findView(R.id.tvParsha);
        parshaHebView = (AutoShrinkTextView) findView(R.id.tvParshaHeb);
        sponsorText = (TextView) findView(R.id.tvSponsor);
        headerImage = (ImageView) findView(R.id.ivHeader);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    protected void onViewLoaded(Bundle savedInstanceState, ManagedFragment.LoadState loadState) {
        super.onViewLoaded(savedInstanceState, loadState);

        // Views, theme, listeners and grid are set up only on a fresh load. updateDates below runs
        // on every load, so the dates and sponsor line are refreshed even when the view is
        // restored.
        if (!loadState.restored) {
            initViews();
            // applyTheme must come before setupGrid, because GridAdapter switches on layoutStyle
            // and a switch on a null enum throws NullPointerException.
            applyTheme();

            MainActivity.FooterClickListener footerClickListener = activity.footerListener;
            poweredByImage.setOnClickListener(footerClickListener);
            otherAppsText.setOnClickListener(footerClickListener);
            shareAltText.setOnClickListener(footerClickListener);

            // sponsorText is null-checked because findView may not find it. It is cleared so that
            // nothing shows until loadSponsor fills it.
            if (sponsorText != null) {
                sponsorText.setOnClickListener(footerClickListener);
                sponsorText.setText("");
            }

            setupGrid();
        }

        updateDates();





    }


    private void applyTheme() {
        // The theme's style string picks both the header and the colour scheme; any value other
        // than light_imageHeader, including default, gets the default header and the normal theme.
        switch (MyApplication.get(activity).theme.style) {
            case "light_imageHeader":
                setupHeader(HeaderStyle.LIGHT_IMAGE_HEADER);
                applyLightTheme();
                break;

            case "default":
            default:
                setupHeader(HeaderStyle.DEFAULT);
                applyNormalTheme();
                break;
        }
    }

    /**
     * Stores the style first so applyLightTheme can read it. It then inflates the matching header
     * into headerFrame, attaching it, and looks up the date views. Only the light image header
     * resolves a header image and a logo through ImageResolver. For the default header both ids
     * stay null, so the setImageResource calls are skipped and the layout's own images remain.
     */
    private void setupHeader(HeaderStyle headerStyle) {
        this.headerStyle = headerStyle;
        int layoutId;
        Integer headerImageId = null;
        Integer logoId = null;
        switch (headerStyle) {
            case LIGHT_IMAGE_HEADER:
                layoutId = R.layout.fragment_main_light_image_header;
                headerImageId = ImageResolver.getDrawableId(activity, MyApplication.get(activity).theme.headerImage);
                logoId = ImageResolver.getDrawableId(activity, MyApplication.get(activity).theme.logoImage);
                break;
            case DEFAULT:
            default:
                layoutId = R.layout.fragment_main_header_default;
                break;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(layoutId, headerFrame, true);
        initDateViews();
        if (headerImageId != null) {
            headerImage.setImageResource(headerImageId);
        }
        if (logoId != null) {
            logoImage.setImageResource(logoId);
        }
    }


    /**
     * Sets the light background and tighter grid padding, then records LIGHT for the grid. When
     * the theme supplies a footer colour, it fills the footer and, only with the light image
     * header, the English date background. The powered-by image is tinted white in every light
     * case.
     */
    private void applyLightTheme() {
        rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_bg));
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.gridPaddingTight);
        navRecycler.setPadding(padding, padding, padding, padding);
        layoutStyle = LayoutStyle.LIGHT;

        Integer footerColor = MyApplication.get(activity).theme.getFooterColor();
        if (footerColor != null) {
            footerLayout.setBackgroundColor(footerColor);
            if (headerStyle == HeaderStyle.LIGHT_IMAGE_HEADER) {
                englishDateView.setBackgroundColor(footerColor);
            }
        }

        DrawableCompat.setTint(poweredByImage.getDrawable(), Color.WHITE);

    }

    /**
     * Records NORMAL and colours the dates background only when the theme supplies a colour; a
     * null colour leaves the layout's own background.
     */
    private void applyNormalTheme() {
        layoutStyle = LayoutStyle.NORMAL;
        Integer bgColor = MyApplication.get(activity).theme.getDatesBackgroundColor();
        if (bgColor != null) {
            datesBackground.setBackgroundColor(bgColor);
        }
    }


    /**
     * Items come from MyApplication's menuItems, and cell layouts are chosen by layoutStyle.
     * Column spans come from GridSpanSizeLookup.
     */
    private void setupGrid() {
        adapter = new GridAdapter(MyApplication.get(activity).menuItems, layoutStyle);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        layoutManager.setSpanSizeLookup(new GridSpanSizeLookup());
        navRecycler.setLayoutManager(layoutManager);
        navRecycler.setNestedScrollingEnabled(false);
        navRecycler.setHasFixedSize(true);
        layoutManager.setAutoMeasureEnabled(true);
        navRecycler.setAdapter(adapter);
    }

    private void updateDates() {
        // A new HebrewDate supplies both the civil date, through its calendar, and the two Hebrew
        // date strings.
        HebrewDate hebrewDate = new HebrewDate();
        englishDateView.setText(DateUtil.englishDateFormat.format(hebrewDate.calendar.getTime()));
        hebrewDateEngView.setText(hebrewDate.getHebrewDateEnglish());
        hebrewDateHebView.setText(hebrewDate.getHebrewDateHebrew());
        Parsha parsha = new Parsha();
        // inIsrael is set before parsha.setDate so the parsha is computed with that setting.
        // booleanValue() requires the setting to be non-null.
        hebrewDate.setInIsrael(MyApplication.get(activity).settings.inIsrael.booleanValue());
        parsha.setDate(hebrewDate);
        parshaView.setText(parsha.getName());
        parshaHebView.setText(parsha.getNameHebrew());
        // Each date update also triggers a data refresh through loadSponsor.
        loadSponsor();
    }

    private void loadSponsor() {
        // Loads the cached data first if none is held yet, so the callback below has something to
        // apply.
        if (activity.cachedData == null) {
            activity.loadCachedData();
        }
        activity.refreshData(new Runnable() {
            @Override
            public void run() {
                // Runs once refreshData completes. It reapplies the cached data and redraws every
                // grid cell, which lets the donate overlay pick up the currency symbol.
                activity.applyCachedData();
                adapter.notifyDataSetChanged();
                if (sponsorText != null) {
                    String sponsorMessage = activity.cachedData.info.sponsorMessage;
                    // A sponsor message takes priority. Otherwise the sponsor name is placed into
                    // the sponsored_by_ format string, and with neither the line is cleared.
                    if (!TextUtils.isEmpty(sponsorMessage)) {
                        // the message stores line breaks as a literal "\n"
                        String message = sponsorMessage.replace("\\n", System.getProperty("line.separator"));
                        sponsorText.setText(message);
                    } else {
                        String sponsorName = activity.cachedData.info.sponsorName;
                        if (TextUtils.isEmpty(sponsorName)) {
                            sponsorText.setText("");
                        } else {
                            sponsorText.setText(String.format(activity.getString(R.string.sponsored_by_),
                                    sponsorName));
                        }
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "FragmentMain";
    }

    public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // Type 1 fills all three columns and type 0 takes one. With 7 items, 7 % 3 is 1, so
            // position 6 is type 1 and spans 3, giving rows of 3, 3 and one full-width cell. With
            // 8 items, every cell takes one span.
            int type = adapter.getItemViewType(position);
            switch (type) {
                case 0:
                    return 1;
                case 1:
                    return 3;
                default:
                    return -1;
            }
        }
    }


    /**
     * Holds one grid cell and its link. Tapping the cell passes the link of the item last bound to
     * the activity's handleLink.
     */
    public class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {

        private LinearLayout itemLayout;
        private ImageView iconView;
        private TextView overlayText;
        private TextView titleText;
        private String linkTarget;

        private void bindViews() {
            itemLayout = (LinearLayout) findView(R.id.layoutItem);
            iconView = (ImageView) findView(R.id.ivItem);
            overlayText = (TextView) findView(R.id.tvItemOverlay);
            titleText = (TextView) findView(R.id.tvItem);
        }

        ItemViewHolder(View v) {
            super(v);
            bindViews();

            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            activity.handleLink(linkTarget);
        }

        /**
         * The icon id is resolved once and reused for the overlay test. The currency symbol
         * overlay shows only on the donate icon and only once cachedData exists. overlayText is
         * null-checked because findView may not find it in every cell layout.
         */
        void bind(MenuItem2 item) {
            int resId = item.getIconRes(iconView.getContext());
            iconView.setImageResource(resId);
            titleText.setText(item.title);
            linkTarget = item.link;
            if (overlayText != null) {
                if (resId == R.drawable.donate && activity.cachedData != null) {
                    overlayText.setVisibility(View.VISIBLE);
                    overlayText.setText(activity.cachedData.info.currencySymbol);
                } else {
                    overlayText.setVisibility(View.GONE);
                }
            }
        }
    }

    public class GridAdapter extends RecyclerView.Adapter {

        private final MenuItem2[] items;
        /**
         * itemLayoutRes is for regular cells and fullSpanLayoutRes for the full-width last cell.
         * Both are fixed at construction from layoutStyle, and any style other than LIGHT uses the
         * normal layouts.
         */
        private final int itemLayoutRes;
        private final int fullSpanLayoutRes;


        GridAdapter(MenuItem2[] items, LayoutStyle layoutStyle) {
            this.items = items;

            switch (layoutStyle) {
                case LIGHT:
                    this.itemLayoutRes = R.layout.item_grid_light;
                    this.fullSpanLayoutRes = R.layout.item_grid_full_span_light_footer;
                    break;
                default:
                    this.itemLayoutRes = R.layout.item_grid;
                    this.fullSpanLayoutRes = R.layout.item_grid_full_span;
                    break;
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemHolder is the only holder factory this adapter
            // uses.
            bindItemHolder((ItemViewHolder) holder, position);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View v;
            // viewType 1 comes from getItemViewType for a last item left alone in its row.
            if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(fullSpanLayoutRes,
                        parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes,
                        parent, false);
            }
            return new ItemViewHolder(v);
        }

        public void bindItemHolder(ItemViewHolder h, int position) {
            h.bind(items[position]);
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        // a last item left alone in its row of three spans the full width
        @Override
        public int getItemViewType(int position) {
            if (items.length % 3 == 1 && position == items.length - 1) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
