/*
 * Holds typed references to the views of layout activity_update, so callers can use them without
 * calling findViewById. inflate creates the layout and hands its root to bind. bind looks up each
 * of the six child views by id and throws a NullPointerException naming the id when one is absent.
 * The root itself is cast to LinearLayout, so the layout's top element has to be one.
 */
package com.renletor.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renletor.vpn.R;

// Classe gerada a partir do layout activity_update.xml
public final class ActivityUpdateBinding implements ViewBinding {
    /**
     * The layout root, returned by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * All view fields are final and set once by the constructor, so a binding always holds every
     * view.
     */
    @NonNull
    public final Button btnLater;

    @NonNull
    public final Button btnUpdate;

    @NonNull
    public final ProgressBar progressDownload;

    @NonNull
    public final TextView tvChangelog;

    @NonNull
    public final TextView tvDownloadStatus;

    @NonNull
    public final TextView tvVersion;

    /**
     * Private, so instances come only from bind, after every view has been found.
     */
    private ActivityUpdateBinding(@NonNull LinearLayout rootView,
                                  @NonNull Button btnLater,
                                  @NonNull Button btnUpdate,
                                  @NonNull ProgressBar progressDownload,
                                  @NonNull TextView tvChangelog,
                                  @NonNull TextView tvDownloadStatus,
                                  @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnLater = btnLater;
        this.btnUpdate = btnUpdate;
        this.progressDownload = progressDownload;
        this.tvChangelog = tvChangelog;
        this.tvDownloadStatus = tvDownloadStatus;
        this.tvVersion = tvVersion;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Inflates without attaching and adds the root separately, so layout params still come
        // from parent when one is given.
        View root = inflater.inflate(R.layout.activity_update, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityUpdateBinding bind(@NonNull View rootView) {
        // One id variable is reused for each lookup, so the error message names the view that was
        // not found.
        int id = R.id.btnLater;
        // findChildViewById searches below rootView for a view with this id.
        Button btnLater = ViewBindings.findChildViewById(rootView, id);
        if (btnLater == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.btnUpdate;
        Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
        if (btnUpdate == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.progressDownload;
        ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
        if (progressDownload == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvChangelog;
        TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
        if (tvChangelog == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvDownloadStatus;
        TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadStatus == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvVersion;
        TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
        if (tvVersion == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // The cast throws ClassCastException if the inflated root is not a LinearLayout.
        return new ActivityUpdateBinding((LinearLayout) rootView, btnLater, btnUpdate, progressDownload, tvChangelog, tvDownloadStatus, tvVersion);
    }
}
