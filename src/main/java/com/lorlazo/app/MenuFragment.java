/*
 * Builds the navigation drawer list and sends a tapped entry's URL to the activity's link handler,
 * then closes the left drawer. Entries come first from the application's configured menu items,
 * then from a JSON settings string under a "MORE PAGES" header, where each entry may carry
 * indented child entries. A SectionAdapter subclass draws header rows and entry rows. Setup runs
 * only when the fragment's state is fresh, and the footer must be attached before the adapter is
 * set.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrirex.app.managed.ManagedComponent;
import com.zenrirex.util.CommonUtils;
import com.zenrirex.util.Utils;
import com.zenrirex.widget.SectionAdapter;
import com.lorlazo.app.model.MenuItem2;
import com.lorlazo.app5968.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends BaseFragment {

    private ListView listView;
    private MenuAdapter adapter;
    private View footerView;
    private String currentTitle;

    @Override
    public String getTitle(Context context) {
        // Holds the last top-level key read from the more-pages JSON, so it stays null until
        // loadMenu has read at least one key.
        return currentTitle;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, parent, false);
    }

    @Override
    protected void onStateReady(Bundle savedInstanceState, ManagedComponent.State state) {
        super.onStateReady(savedInstanceState, state);
        // A restored state skips view binding, menu loading and the click listener all together.
        if (!state.restored){
            bindViews();
            loadMenu();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SuppressLint("RtlHardcoded")
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter was built in loadMenu, so the position maps to the MenuEntry
                    // added there.
                    MenuEntry entry = (MenuEntry) adapter.getItem(position);
                    activity.handleLink(entry.url);
                    activity.drawerModule.closeDrawer(Gravity.LEFT);
                }
            });
        }
    }

    private void bindViews() {
        listView = (ListView) findView(R.id.listView1);
    }

    public void loadMenu() {
        // A fresh adapter on each call makes a repeated loadMenu rebuild the list instead of
        // appending to the old one.
        adapter = new MenuAdapter();
        // menu items from config
        for (MenuItem2 item : MyApplication.get(activity).menuItems){
            // Config items whose link is "website" are left out, and the rest become top-level
            // entries with their configured icon.
            if (!Utils.areEqual(item.link, "website")){
                adapter.addItem(new MenuEntry(item));
            }
        }
        //more pages from json
        try {
            // A parse failure jumps to the catch, keeping the config entries already added and
            // skipping the "MORE PAGES" header.
            JSONObject json = new JSONObject(activity.cachedData.settings.moreMenuJson);
            Iterator<String> keys = json.keys();
            // The header is added once, even when the JSON object has no keys.
            adapter.addHeader("MORE PAGES");
            while (keys.hasNext()){
                String key = keys.next();
                // Each key overwrites the title and asks the activity to rebuild its options menu,
                // so the shown title ends as the last key iterated.
                currentTitle = key;
                activity.supportInvalidateOptionsMenu();
                // Values that are not arrays are ignored.
                Object value = json.get(key);
                //arrays are normal menu items
                if (value instanceof JSONArray){
                    JSONArray jsonArray = (JSONArray) value;
                    for (int i=0; i<jsonArray.length(); i++){
                        // A missing "title" or "url" throws, stopping the rest of the loop while
                        // keeping the entries already added. For example,
                        // {"Info":[{"title":"A","url":"u","children":[{"title":"B","url":"v"}]}]}
                        // yields the header, then A as a top-level entry, then B as an indented
                        // child.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MenuEntry entry = new MenuEntry(jsonObject.getString("title"), jsonObject.getString("url"), false);
                        adapter.addItem(entry);
                        JSONArray children = jsonObject.optJSONArray("children");
                        if (children != null){
                            for (int k=0; k<children.length(); k++){
                                JSONObject child = children.getJSONObject(k);
                                entry = new MenuEntry(child.getString("title"), child.getString("url"), true);
                                adapter.addItem(entry);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The footer is created and added only on the first call, so a later loadMenu does not
        // stack a second footer. It is added as not selectable.
        if (footerView == null) {
            footerView = LayoutInflater.from(activity).inflate(R.layout.footer_menu, listView, false);
            //init footer click listener
            footerView.findViewById(R.id.ivPoweredByLorlaZo).setOnClickListener(activity.footerListener);
            listView.addFooterView(footerView, null, false);
        }
        // Set after addFooterView so the footer appears under the entries.
        listView.setAdapter(adapter);

    }


    @NonNull
    @Override
    public String getScreenName() {
        return "FragmentMenu";
    }

    /**
     * Casts each row's object by row kind: entries are MenuEntry, headers are String.
     */
    private class MenuAdapter extends SectionAdapter {
        @Override
        public View getItemView(int i, View convertView, ViewGroup parent, int position, Object item) {
            return bindItem(i,convertView,parent,position,(MenuEntry) item);
        }

        @Override
        public View getHeaderView(int i, View convertView, ViewGroup parent, int position, Object item) {
            return bindHeaderView(i,convertView,parent,position,(String) item);
        }

        /**
         * Reuses convertView when the list passes one, so every visible property is set again here
         * to clear what the previous row left.
         */
        public View bindItem(int i, View convertView, ViewGroup parent, int position, MenuEntry item) {

            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu, parent, false);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivIcon);
            TextView textView = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView tvIconOverlay = (TextView) convertView.findViewById(R.id.tvIconOverlay);

            textView.setText(item.title);

            // Entries parsed from JSON have no icon, so their rows hide both the icon and the
            // overlay label.
            if (item.icon == null) {
                imageView.setVisibility(View.GONE);
                tvIconOverlay.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(item.icon);
                if (item.icon == R.drawable.donate) {
                    tvIconOverlay.setVisibility(View.VISIBLE);
                    tvIconOverlay.setText(MyApplication.get(activity).theme.donateLabel);
                }
            }
            textView.setText(item.title);

            // A recycled row may still show the overlay from a donate row, and the first block
            // leaves the overlay unchanged for other icons, so this pass sets it to GONE unless
            // the icon is the donate drawable.
            if (item.icon != null) {
                tvIconOverlay.setVisibility(item.icon == R.drawable.donate ? View.VISIBLE : View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(item.icon);
            }

            // Children are indented by 64dp on the left and drawn in normal weight, while
            // top-level entries use 16dp on every side and bold text.
            int padSmall = CommonUtils.dpToPx(16f, activity);
            int padBig = CommonUtils.dpToPx(64f, activity);
            if(item.isChild) {
                textView.setTypeface(null, Typeface.NORMAL);
                convertView.setPadding(padBig, padSmall, padSmall, padSmall);
            } else {
                textView.setTypeface(null, Typeface.BOLD);
                convertView.setPadding(padSmall, padSmall, padSmall, padSmall);
            }

            // Rows alternate in background by the position passed in: position 0 gets gray1_dark,
            // 1 gets gray2_light, 2 gets gray1_dark again.
            int colorRes = position%2==0 ? R.color.gray1_dark : R.color.gray2_light;
            convertView.setBackgroundColor(ContextCompat.getColor(activity, colorRes));


            return convertView;
        }

        public View bindHeaderView(int i, View convertView, ViewGroup parent, int position, String title) {

            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.header_menu, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.tvTitle);
            textView.setText(title);
            return convertView;
        }

    }

    /**
     * Immutable row data, where a null icon means the row shows no image.
     */
    private class MenuEntry {
        final String title;
        final String url;
        final Integer icon;
        final boolean isChild;


        /**
         * Config entries are never children and take their icon from the item.
         */
        MenuEntry(MenuItem2 item) {
            this.title = item.title;
            this.url = item.link;
            this.icon = item.getIconRes(activity);
            this.isChild = false;
        }

        /**
         * Entries from the more-pages JSON never have an icon.
         */
        MenuEntry(String title, String url, boolean child) {
            this.title = title;
            this.url = url;
            this.icon = null;
            this.isChild = child;
        }

    }
}
