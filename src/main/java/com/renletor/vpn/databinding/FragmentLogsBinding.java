/*
 * Holds direct references to the views of the logs screen: three action buttons, three chip text
 * views, the log list and the empty-state text. Both inflate overloads end in bind, which finds
 * every view once and passes them to the private constructor, so an instance exists only when all
 * eight views were found. Every field is final and is set once at construction.
 */
package com.renletor.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renletor.vpn.R;

// Classe gerada a partir do layout fragment_logs.xml
public final class FragmentLogsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnClearLogs;

    @NonNull
    public final ImageButton btnCopyLogs;

    @NonNull
    public final ImageButton btnShareLogs;

    @NonNull
    public final TextView chipActivity;

    @NonNull
    public final TextView chipErrors;

    @NonNull
    public final TextView chipTech;

    @NonNull
    public final RecyclerView recyclerLogs;

    @NonNull
    public final TextView tvEmptyLogs;

    private FragmentLogsBinding(@NonNull LinearLayout rootView,
                                @NonNull ImageButton btnClearLogs,
                                @NonNull ImageButton btnCopyLogs,
                                @NonNull ImageButton btnShareLogs,
                                @NonNull TextView chipActivity,
                                @NonNull TextView chipErrors,
                                @NonNull TextView chipTech,
                                @NonNull RecyclerView recyclerLogs,
                                @NonNull TextView tvEmptyLogs) {
        this.rootView = rootView;
        this.btnClearLogs = btnClearLogs;
        this.btnCopyLogs = btnCopyLogs;
        this.btnShareLogs = btnShareLogs;
        this.chipActivity = chipActivity;
        this.chipErrors = chipErrors;
        this.chipTech = chipTech;
        this.recyclerLogs = recyclerLogs;
        this.tvEmptyLogs = tvEmptyLogs;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Always inflates with attach set to false, so the returned view is the layout root that
        // bind expects; if it attached here, the parent would be returned instead. The parent is
        // passed only for LayoutParams.
        View root = inflater.inflate(R.layout.fragment_logs, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it directly.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentLogsBinding bind(@NonNull View rootView) {
        int id = R.id.btnClearLogs;
        ImageButton btnClearLogs = ViewBindings.findChildViewById(rootView, id);
        if (btnClearLogs == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.btnCopyLogs;
        ImageButton btnCopyLogs = ViewBindings.findChildViewById(rootView, id);
        if (btnCopyLogs == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.btnShareLogs;
        ImageButton btnShareLogs = ViewBindings.findChildViewById(rootView, id);
        if (btnShareLogs == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.chipActivity;
        TextView chipActivity = ViewBindings.findChildViewById(rootView, id);
        if (chipActivity == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.chipErrors;
        TextView chipErrors = ViewBindings.findChildViewById(rootView, id);
        if (chipErrors == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.chipTech;
        TextView chipTech = ViewBindings.findChildViewById(rootView, id);
        if (chipTech == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.recyclerLogs;
        RecyclerView recyclerLogs = ViewBindings.findChildViewById(rootView, id);
        if (recyclerLogs == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvEmptyLogs;
        TextView tvEmptyLogs = ViewBindings.findChildViewById(rootView, id);
        if (tvEmptyLogs == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // Assumes the bound root is a LinearLayout; any other root type throws ClassCastException
        // here, and only after all eight lookups have succeeded.
        return new FragmentLogsBinding((LinearLayout) rootView,
            btnClearLogs,
            btnCopyLogs,
            btnShareLogs,
            chipActivity,
            chipErrors,
            chipTech,
            recyclerLogs,
            tvEmptyLogs);
    }
}
