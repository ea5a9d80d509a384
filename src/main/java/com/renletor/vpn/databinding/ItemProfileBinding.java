/*
 * Holds the views of one profile row: its card container, four image views, three text views and
 * an accent view. Inflating leads to bind, which takes the card container to be the root view
 * itself and looks up the other eight views beneath it. Every field is final and non-null once an
 * instance exists.
 */
package com.renletor.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renletor.vpn.R;

// Classe gerada a partir do layout item_profile.xml
public final class ItemProfileBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The same object as rootView, because bind passes the root cast to LinearLayout for both
     * constructor arguments.
     */
    @NonNull
    public final LinearLayout cardRoot;

    @NonNull
    public final ImageView ivChevron;

    @NonNull
    public final ImageView ivFallback;

    @NonNull
    public final ImageView ivSelected;

    @NonNull
    public final ImageView ivServer;

    @NonNull
    public final TextView tvBadge;

    @NonNull
    public final TextView tvProfileName;

    @NonNull
    public final TextView tvSubtitle;

    @NonNull
    public final View viewAccent;

    private ItemProfileBinding(@NonNull LinearLayout rootView,
                              @NonNull LinearLayout cardRoot,
                              @NonNull ImageView ivChevron,
                              @NonNull ImageView ivFallback,
                              @NonNull ImageView ivSelected,
                              @NonNull ImageView ivServer,
                              @NonNull TextView tvBadge,
                              @NonNull TextView tvProfileName,
                              @NonNull TextView tvSubtitle,
                              @NonNull View viewAccent) {
        this.rootView = rootView;
        this.cardRoot = cardRoot;
        this.ivChevron = ivChevron;
        this.ivFallback = ivFallback;
        this.ivSelected = ivSelected;
        this.ivServer = ivServer;
        this.tvBadge = tvBadge;
        this.tvProfileName = tvProfileName;
        this.tvSubtitle = tvSubtitle;
        this.viewAccent = viewAccent;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Inflates without attaching so the row root reaches bind; a true attachToParent then
        // calls addView on parent, which must not be null.
        View root = inflater.inflate(R.layout.item_profile, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemProfileBinding bind(@NonNull View rootView) {
        // The card is not searched for by id, because findChildViewById looks only among the
        // root's children and their subtrees and would not match the root view itself.
        LinearLayout cardRoot = (LinearLayout) rootView;

        int id = R.id.ivChevron;
        ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
        if (ivChevron == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.ivFallback;
        ImageView ivFallback = ViewBindings.findChildViewById(rootView, id);
        if (ivFallback == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.ivSelected;
        ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
        if (ivSelected == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.ivServer;
        ImageView ivServer = ViewBindings.findChildViewById(rootView, id);
        if (ivServer == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvBadge;
        TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvBadge == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvProfileName;
        TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
        if (tvProfileName == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvSubtitle;
        TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSubtitle == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.viewAccent;
        // Typed as plain View, so any view class with this id satisfies the lookup.
        View viewAccent = ViewBindings.findChildViewById(rootView, id);
        if (viewAccent == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // cardRoot fills both the rootView and cardRoot slots, so getRoot and cardRoot return the
        // same view.
        return new ItemProfileBinding(cardRoot, cardRoot, ivChevron, ivFallback, ivSelected, ivServer, tvBadge, tvProfileName, tvSubtitle, viewAccent);
    }
}
