/*
 * Holds the views of one log row: a message text, a meta text and a level view. Inflating leads to
 * bind, which requires all three and builds the instance through the private constructor.
 */
package com.renletor.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renletor.vpn.R;

// Classe gerada a partir do layout item_log.xml
public final class ItemLogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvMessage;

    @NonNull
    public final TextView tvMeta;

    @NonNull
    public final View viewLevel;

    private ItemLogBinding(@NonNull LinearLayout rootView,
                           @NonNull TextView tvMessage,
                           @NonNull TextView tvMeta,
                           @NonNull View viewLevel) {
        this.rootView = rootView;
        this.tvMessage = tvMessage;
        this.tvMeta = tvMeta;
        this.viewLevel = viewLevel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
                                         @Nullable ViewGroup parent,
                                         boolean attachToParent) {
        // Attach stays false so that bind receives the row root; a true attachToParent then adds
        // it by hand and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_log, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemLogBinding bind(@NonNull View rootView) {
        int id = R.id.tvMessage;
        TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
        if (tvMessage == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.tvMeta;
        TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
        if (tvMeta == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        id = R.id.viewLevel;
        // Any View subclass with this id is accepted, since the field is typed as plain View.
        View viewLevel = ViewBindings.findChildViewById(rootView, id);
        if (viewLevel == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // The row root must be a LinearLayout, otherwise this cast throws.
        return new ItemLogBinding((LinearLayout) rootView, tvMessage, tvMeta, viewLevel);
    }
}
