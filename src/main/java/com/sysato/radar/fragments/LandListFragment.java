/*
 * Builds the side menu list of regions and extra actions, and routes row taps either to the host
 * activity or to other screens. onCreate appends rows to a private BaseAdapter in a fixed order: a
 * header, the region names, a blank separator, more entries, a second separator and a banner. The
 * click handler and getLandImage both rely on that raw row index, so the three must stay in step.
 * The host activity must implement OnLandSelected, which onAttach checks before any row can be
 * tapped.
 */
package com.sysato.radar.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.sysato.radar.R;
import com.sysato.radar.utils.Stats;

import java.util.ArrayList;
import java.util.TreeSet;

public class LandListFragment extends ListFragment {

    public static final String PREFS_NAME = "NiederPrefs";

    private WeatherMenuAdapter mAdapter = null;
    private OnLandSelected mCallback;

    /**
     * Implemented by the host activity, which receives the raw row position 1–17 of the tapped
     * region; that position equals the region's index in the lands array plus one.
     */
    public static interface OnLandSelected {
        public void onLandSelected(int pos);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host without the interface fail as soon as the
            // fragment is added, with the message below, instead of at the first tap.
            mCallback = (OnLandSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLandSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.list_fragment, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] lands = getResources().getStringArray(R.array.lands);
        // The adapter is built here because its constructor needs getActivity() for the inflater,
        // and the activity is already set since onAttach runs before onCreate.
        mAdapter = new WeatherMenuAdapter();

        // Traced for a lands array of 22 entries: i=1 adds the header (row 0), then lands[0] (row
        // 1); i=2–17 give rows 2–17; i=18 adds a blank separator (row 18), then lands[17] (row
        // 19); i=19–22 give rows 20–23; i=23 adds no item, since 23 is not below 22+1, only the
        // more_by separator (row 24); i=24 adds the banner (row 25). A shorter array stops adding
        // items early and shifts later rows down.
        for (int i = 1; i <= 24; i++) {
            if (i == 1) {
                mAdapter.addSeparatorItem(getString(R.string.region_select));
            }
            if (i == 18) {
                mAdapter.addSeparatorItem("");
            }
            // lands[i - 1] exists only while i is at most lands.length.
            if (i < (lands.length + 1)) {
                mAdapter.addItem(lands[i - 1]);
            }
            if (i == 23) {
                mAdapter.addSeparatorItem(getString(R.string.more_by));
            }
            if (i == 24) {
                mAdapter.addBannerItem();
            }
        }
        setListAdapter(mAdapter);
    }

    /**
     * Positions are raw adapter rows with separators included. 1–17 go to the host as-is, the
     * header 0 and the separator 18 do nothing, and 19–24 each start their own action.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows 0 and 18 are separators, so only 1–17 are region rows, and the position is passed
        // on unchanged.
        if (position > 0 && position < 18) {
            mCallback.onLandSelected(position);
            Stats.trackEvent("click", "Page switch", "from menu", 0, getActivity());
        }

        if (position == 19) {
            Stats.trackEvent("click", "app rating", "app rating", 0, getActivity());
            // Opens this app's own store page through the market: scheme; if no app handles it, a
            // toast is shown instead of a crash.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG)
                        .show();
            }
        }

        if (position == 20) {
            // For this row and rows 22 and 23, the event is tracked only after startActivity
            // returns, so a launch that throws is not counted.
            Intent intent = new Intent("tutorial.intent.action.Launch");
            startActivity(intent);
            Stats.trackEvent("click", "tutorial", "from menu", 0, getActivity());
        }

        if (position == 21) {
            // The FAQ address comes from the faq_url string resource and goes to whatever app
            // handles ACTION_VIEW for it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url)));
            startActivity(browserIntent);
            Stats.trackEvent("click", "faq", "from menu", 0, getActivity());
        }

        if (position == 22) {
            Intent intent = new Intent("impressum.intent.action.Launch");
            startActivity(intent);
            Stats.trackEvent("click", "impressum", "from menu", 0, getActivity());
        }

        if (position == 23) {
            Intent intent = new Intent("privacy.intent.action.Launch");
            startActivity(intent);
            Stats.trackEvent("click", "privacy", "from menu", 0, getActivity());
        }


        if (position == 24) {
            Stats.trackEvent("click", "sysato.com for Android", "from menu", 0, getActivity());
            // Tries the store app first; if no app handles market: URIs, the same listing is
            // opened by its web address.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sysato.androidclient")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=com.sysato.androidclient")));
            }
        }

    }

    /**
     * Maps a row position to its icon. Any position not listed, such as 0 or 24 and up, gets
     * R.drawable.faq.
     */
    private int getLandImage(int pos) {
        int img = R.drawable.faq;
        switch (pos) {
            case 1:
                img = R.drawable.eu_de;
                break;
            case 2:
                img = R.drawable.deadm101;
                break;
            case 3:
                img = R.drawable.deadm102;
                break;
            case 4:
                img = R.drawable.deadm116;
                break;
            case 5:
                img = R.drawable.deadm111;
                break;
            case 6:
                img = R.drawable.deadm103;
                break;
            case 7:
                img = R.drawable.deadm104;
                break;
            case 8:
                img = R.drawable.deadm105;
                break;
            case 9:
                img = R.drawable.deadm112;
                break;
            case 10:
                img = R.drawable.deadm106;
                break;
            case 11:
                img = R.drawable.deadm107;
                break;
            case 12:
                img = R.drawable.deadm108;
                break;
            case 13:
                img = R.drawable.deadm109;
                break;
            case 14:
                img = R.drawable.deadm113;
                break;
            case 15:
                img = R.drawable.deadm114;
                break;
            case 16:
                img = R.drawable.deadm110;
                break;
            case 17:
                img = R.drawable.deadm115;
                break;
            // Row 18 is the blank separator, so it has no case; getView asks for icons on item
            // rows only.
            case 19:
                img = R.drawable.bewerten;
                break;
            case 20:
                img = R.drawable.tutorial;
                break;
            case 21:
                img = R.drawable.faq;
                break;
            case 22:
                img = R.drawable.impressum;
                break;
            case 23:
                img = R.drawable.icon_settings;
                break;
        }
        return img;
    }

    /**
     * Keeps one string per row in mData and records separator rows by their index in
     * mSeparatorsSet, with an empty string standing in for the banner row. Rows are only appended,
     * so a row's index never changes once it is added.
     */
    private class WeatherMenuAdapter extends BaseAdapter {
        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        private TreeSet mSeparatorsSet = new TreeSet();

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_BANNER = 2;
        /**
         * ListView keeps a separate recycle pool for each of these three types, so every
         * convertView it hands back already has the layout and tag of its row's type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_BANNER + 1;

        public WeatherMenuAdapter() {

            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addBannerItem() {
            // The empty string keeps mData's size equal to the row count; its text is never shown,
            // because getView skips text for TYPE_BANNER.
            mData.add("");
            notifyDataSetChanged();
        }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final String item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows below 25 are separator or item by set membership, and every row from 25 on is
            // treated as the banner whatever was added there; with 22 lands the banner at row 25
            // is the only such row.
            if (position < 25) {
                return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
            } else {
                return TYPE_BANNER;

            }
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        public int getCount() {
            return mData.size();
        }

        public String getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            // A view is inflated only when ListView has none of this type to recycle, and the
            // holder stored in the tag lets recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.weather_list_item, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.text);
                        holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.weather_separator, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.text);
                        break;
                    case TYPE_BANNER:
                        convertView = mInflater.inflate(R.layout.weather_list_banner, null);
                        break;
                }
                // A banner row gets a holder whose fields both stay null; the type checks below
                // keep them from being used.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (type != TYPE_BANNER) {
                holder.textView.setText(mData.get(position));
            }

            if (type == TYPE_ITEM) {
                // The icon is chosen by raw row position, matching the cases in getLandImage.
                holder.imageView.setImageResource(getLandImage(position));
            }
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; imageView is filled only for item rows.
     */
    public static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gives the analytics tracker the current activity each time the fragment starts.
        EasyTracker.getInstance().setContext(getActivity());
    }

    public void scrollToBottom() {

        // Must be called after onCreate, because mAdapter is null until then; after that the
        // header row keeps getCount() at least 1, so the index is never negative.
        this.setSelection(mAdapter.getCount() - 1);
    }

    public void scrollToTop() {
        // Row 0 is the region_select header.
        this.setSelection(0);
    }
}
