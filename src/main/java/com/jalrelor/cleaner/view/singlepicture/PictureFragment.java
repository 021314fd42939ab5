/*
 * One page of a picture pager: an ImageView built in code shows the picture at the URI held in the
 * fragment's arguments. Glide loads the picture, bound to the fragment's lifecycle.
 */
package com.jalrelor.cleaner.view.singlepicture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * One page of the picture pager: the picture of a content URI, fitted to the screen.
 */
public class PictureFragment extends Fragment {

    private static final String ARG_URI = "uri";

    /**
     * The URI goes into the arguments bundle rather than a field, so a fragment the system
     * recreates still has it.
     */
    public static PictureFragment newInstance(String uri) {
        PictureFragment fragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(this).load(getArguments().getString(ARG_URI)).into(imageView);
        return imageView;
    }
}
