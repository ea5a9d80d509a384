/*
 * Holds direct references to the views of the profiles screen: a guest banner with its login
 * button, a sync button with its loading view, a header with a count text, an empty-state block
 * with its text, and the profiles list. Inflating always goes through bind. Bind requires all nine
 * views and builds the instance through the private constructor, so none of the public fields is
 * ever null once a binding exists.
 */
package com.renletor.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renletor.vpn.R;

// Classe gerada a partir do layout fragment_profiles.xml
public final class FragmentProfilesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bannerGuest;

    @NonNull
    public final Button btnLoginBanner;

    @NonNull
    public final ImageButton btnSync;

    @NonNull
    public final LinearLayout headerLayout;

    @NonNull
    public final LinearLayout layoutEmpty;

    /**
     * Typed as the app's own ArcLoaderView, so callers can use its members without a cast.
     */
    @NonNull
    public final com.renletor.vpn.utils.ArcLoaderView progressSync;

    @NonNull
    public final RecyclerView recyclerProfiles;

    @NonNull
    public final TextView tvCount;

    @NonNull
    public final TextView tvEmpty;

    private FragmentProfilesBinding(@NonNull LinearLayout rootView,
                                   @NonNull LinearLayout bannerGuest,
                                   @NonNull Button btnLoginBanner,
                                   @NonNull ImageButton btnSync,
                                   @NonNull LinearLayout headerLayout,
                                   @NonNull LinearLayout layoutEmpty,
                                   @NonNull com.renletor.vpn.utils.ArcLoaderView progressSync,
                                   @NonNull RecyclerView recyclerProfiles,
                                   @NonNull TextView tvCount,
                                   @NonNull TextView tvEmpty) {
        this.rootView = rootView;
        this.bannerGuest = bannerGuest;
        this.btnLoginBanner = btnLoginBanner;
        this.btnSync = btnSync;
        this.headerLayout = headerLayout;
        this.layoutEmpty = layoutEmpty;
        this.progressSync = progressSync;
        this.recyclerProfiles = recyclerProfiles;
        this.tvCount = tvCount;
        this.tvEmpty = tvEmpty;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Attach is forced to false so that inflate returns the layout root rather than the
        // parent, which bind requires. The parent only supplies LayoutParams.
        View root = inflater.inflate(R.layout.fragment_profiles, parent, false);
        // Attaching is done by hand after inflation and needs a non-null parent whenever
        // attachToParent is true.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentProfilesBinding bind(@NonNull View rootView) {
        int id = R.id.bannerGuest;
        LinearLayout bannerGuest = ViewBindings.findChildViewById(rootView, id);
        if (bannerGuest == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.btnLoginBanner;
        Button btnLoginBanner = ViewBindings.findChildViewById(rootView, id);
        if (btnLoginBanner == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.btnSync;
        ImageButton btnSync = ViewBindings.findChildViewById(rootView, id);
        if (btnSync == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.headerLayout;
        LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
        if (headerLayout == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.layoutEmpty;
        LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
        if (layoutEmpty == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.progressSync;
        // The lookup is generic, so the cast to ArcLoaderView happens at this assignment; a layout
        // element with this id but another class throws ClassCastException rather than the
        // missing-view error.
        com.renletor.vpn.utils.ArcLoaderView progressSync = ViewBindings.findChildViewById(rootView, id);
        if (progressSync == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.recyclerProfiles;
        RecyclerView recyclerProfiles = ViewBindings.findChildViewById(rootView, id);
        if (recyclerProfiles == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvCount;
        TextView tvCount = ViewBindings.findChildViewById(rootView, id);
        if (tvCount == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // The root cast runs only after all nine views were found, so a wrong root type surfaces
        // as ClassCastException at this point.
        return new FragmentProfilesBinding((LinearLayout) rootView, bannerGuest, btnLoginBanner, btnSync, headerLayout, layoutEmpty, progressSync, recyclerProfiles, tvCount, tvEmpty);
    }
}
