/*
 * Shows a dialog holding a grid of share icons and passes the chosen one to ShareHelper.
 * onViewCreated builds the list of icon drawable ids, loads it into the private ShareAdapter and
 * attaches a click listener. The adapter returns each drawable id as its item, and the listener
 * turns that id into a numeric share code. After the share call the dialog closes itself.
 */
package com.lordavia.calculator.component.bankrate;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.lordavia.calculator.R;
import com.lordavia.calculator.util.DensityUtils;
import com.lordavia.calculator.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class ShareDialogFragment extends DialogFragment {

    private GridView gridView;

    public ShareDialogFragment() {
    }

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads arguments
     * back.
     */
    public static ShareDialogFragment newInstance() {
        Bundle args = new Bundle();
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Supplies the theme resource that DialogFragment uses when it builds the dialog window.
     */
    @Override
    public int getTheme() {
        return R.style.AppCompatAlertDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The grid comes from the share_grid layout inflated in onCreateView, so this cast relies
        // on grid_view being a GridView in that layout.
        gridView = (GridView) view.findViewById(R.id.grid_view);

        // The list always holds Twitter then Facebook, and Google+ is added third only when the
        // check below returns SUCCESS.
        ShareAdapter shareAdapter = new ShareAdapter(getActivity());
        int resultCode = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(getActivity());
        List<Integer> array = new ArrayList<>();
        array.add(R.drawable.share_twitter_icon);
        array.add(R.drawable.share_facebook_icon);
        // SUCCESS means Google Play services are available
        if (resultCode == ConnectionResult.SUCCESS) {
            array.add(R.drawable.share_google_plus_icon);
        }
        // The icons are added before setAdapter, so the grid reads the full list when it first
        // lays out.
        shareAdapter.addIcons(array);
        gridView.setAdapter(shareAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("all")
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The item is the drawable resource id stored by ShareAdapter. For example,
                // tapping position 1 yields share_facebook_icon, so shareType becomes 3.
                Object o = adapterView.getAdapter().getItem(position);
                // Stays -1 when the item is not an Integer or matches none of the three ids, and
                // that -1 is still passed to ShareHelper.
                int shareType = -1;
                if (o instanceof Integer) {
                    int resId = (Integer) o;
                    // share channel codes understood by ShareHelper
                    switch (resId) {
                        case R.drawable.share_twitter_icon:
                            shareType = 4;
                            break;
                        case R.drawable.share_facebook_icon:
                            shareType = 3;
                            break;
                        case R.drawable.share_google_plus_icon:
                            shareType = 5;
                            break;
                    }
                }
                // Both trailing arguments are null, and dismiss runs only if share returns without
                // throwing.
                ShareHelper.share(getActivity(), shareType, null, null);
                dismiss();

            }
        });
    }


    /**
     * Grid adapter whose items are drawable resource ids, each shown as a square ImageView.
     */
    private static final class ShareAdapter extends BaseAdapter {

        private Context context;
        /**
         * Side length of each icon cell in pixels, computed once in the constructor from 70
         * through DensityUtils.dp2px.
         */
        private int iconSize = 0;
        private List<Integer> icons = new ArrayList<Integer>();

        public ShareAdapter(Context context) {
            this.context = context;
            iconSize = DensityUtils.dp2px(context, 70f);
        }

        /**
         * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1, as List.get
         * does.
         */
        public Integer getIcon(int index) {
            return icons.get(index);
        }

        /**
         * Appends to the existing list, so calling it twice repeats icons rather than replacing
         * them.
         */
        public void addIcons(List<Integer> datas){
            icons.addAll(datas);
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return getIcon(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener tells items apart by position, not by
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Only newly created views get their size and scale type set; a recycled convertView
            // already has both and just gets its image replaced.
            if (convertView == null) {
                imageView = new ImageView(context);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(iconSize, iconSize);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(params);

            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageResource(getIcon(position));
            return imageView;
        }

    }

}
