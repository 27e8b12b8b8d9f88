/*
 * Bottom sheet offering camera, gallery and remove choices for a book cover, each forwarded to a
 * listener set by the caller. The caller must call setListener and setShowRemove before the view
 * is created, since onCreateView reads both. Taps made while no listener is set are ignored.
 */
package com.mibevex.pocketlibrary.fragment;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibevex.pocketlibrary.R;

public class CoverPickerSheet extends BottomSheetDialogFragment {
    private CoverPickerListener listener;
    /**
     * Read only in onCreateView; false hides the remove row.
     */
    private boolean showRemove;

    public CoverPickerSheet() {
    }

    public static CoverPickerSheet newInstance() {
        return new CoverPickerSheet();
    }

    public void setListener(CoverPickerListener listener) {
        this.listener = listener;
    }

    public void setShowRemove(boolean showRemove) {
        this.showRemove = showRemove;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cover_picker_bottom_sheet, container, false);
        rootView.findViewById(R.id.cover_picker_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCameraPicked();
                }
            }
        });
        rootView.findViewById(R.id.cover_picker_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGalleryPicked();
                }
            }
        });
        View removeView = rootView.findViewById(R.id.cover_picker_remove);
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemovePicked();
                }
            }
        });
        // INVISIBLE rather than GONE keeps the row's space, so the sheet has the same height
        // whether or not removal is offered.
        removeView.setVisibility((showRemove) ? View.VISIBLE : View.INVISIBLE);
        return rootView;
    }


    /**
     * The sheet never dismisses itself, so each callback must close it.
     */
    public interface CoverPickerListener {
        void onCameraPicked();
        void onGalleryPicked();
        void onRemovePicked();
    }
}
