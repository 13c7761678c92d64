package com.norvivel.android.mdm.safeclient.appstorage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.appstorage.entity.App;
import com.norvivel.android.mdm.safeclient.appstorage.entity.PageItem;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.AppStorageDetailsActivity;

import java.util.ArrayList;

/**
 * The apps of one catalogue tab as a grid of icon and name; a tap opens the app's details.
 */
public class AppGridFragment extends Fragment {

    private static final String TAG = Constants.TAG_PREFFIX + "AppGrid";
    private static final String APPS = "apps";

    public static AppGridFragment newInstance(PageItem item) {
        AppGridFragment fragment = new AppGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(APPS, item.appList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appstorage_fragment_grid, container, false);
        ArrayList<App> apps = (ArrayList<App>) requireArguments().getSerializable(APPS);
        GridView grid = view.findViewById(R.id.grid);
        grid.setAdapter(new AppAdapter(requireContext(), apps));
        grid.setOnItemClickListener((parent, v, position, id) -> {
            // The details screen takes its app from the static field.
            AppStorageDetailsActivity.app = apps.get(position);
            startActivity(new Intent(getActivity(), AppStorageDetailsActivity.class));
        });
        return view;
    }

    private static class AppAdapter extends ArrayAdapter<App> {

        AppAdapter(Context context, ArrayList<App> apps) {
            super(context, R.layout.appstorage_item_app, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.appstorage_item_app, parent, false);
            App app = getItem(position);
            ((TextView) view.findViewById(R.id.title_text_view)).setText(app.title);
            ImageView icon = view.findViewById(R.id.image_view);
            icon.setImageResource(R.mipmap.ic_launcher);
            if (app.iconBitmapB64 != null && app.iconBitmapB64.length() > 0) {
                try {
                    byte[] decoded = Base64.decode(app.iconBitmapB64, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    icon.setImageBitmap(bmp);
                } catch (IllegalArgumentException e) {
                    AppLog.w(TAG, "icon of " + app.appID + ": " + e.getMessage());
                }
            }
            return view;
        }
    }
}
