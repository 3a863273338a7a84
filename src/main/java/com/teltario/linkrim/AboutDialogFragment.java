package com.teltario.linkrim;

import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutDialogFragment extends DialogFragment {

    // option: true when opened from the menu, false after a version change
    static AboutDialogFragment newInstance(boolean option) {
        AboutDialogFragment fragment = new AboutDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("option", option);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_dialog, container, false);
        String version = null;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView aboutText = (TextView) view.findViewById(R.id.about_text);
        aboutText.setText(getString(R.string.app_name) + " " + version);
        view.findViewById(R.id.about_ok).setOnClickListener(new DismissClickListener(this));
        return view;
    }
}
