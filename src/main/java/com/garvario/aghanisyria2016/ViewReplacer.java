/*
 * Static helper that changes a view's layout in place and returns the inserted view, or null when
 * nothing was swapped.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewReplacer {
    // Swaps the given view for a freshly inflated layout at the same position in its parent.
    public static View replaceView(View view,int idReplacement) {
        // Each early return leaves the view hierarchy untouched.
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return null;
        }
        // The index is read before removal so the replacement takes the same slot, for example
        // staying at position 2.
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        // Passing false with the parent gives layout params from the parent without attaching, so
        // addView can place the view at the index.
        View replacement = inflater.inflate(idReplacement,parent,false);
        parent.addView(replacement,index);
        return replacement;
    }
}
