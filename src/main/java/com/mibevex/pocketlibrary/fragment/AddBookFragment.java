/*
 * First page of the add-book form: it inflates the layout, fills the language field from a stored
 * preference, and lets the user pick, replace or remove a cover image. The host activity must
 * implement both OnCompleteListener and BookFormListener, because onAttach casts it to each. A tap
 * on the cover opens CoverPickerSheet, whose choices lead to the camera after a permission check,
 * to the gallery, or to a reset. A picked image comes back through onActivityResult, where it is
 * shown in the thumbnail and passed to the host through onCoverPicked.
 */
package com.mibevex.pocketlibrary.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import java.io.IOException;

public class AddBookFragment extends Fragment {
    /**
     * Host activity, cast in onAttach and told onComplete once this fragment is created.
     */
    private OnCompleteListener completeListener;
    /**
     * Host activity that receives a picked cover bitmap, clears it, and reports whether one is
     * set.
     */
    private BookFormListener coverPickedListener;

    private ImageView coverImage;

    public AddBookFragment() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_add_book_page1, container, false);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.add_book_expand_layout);
        final ImageView expandImage = (ImageView) rootView.findViewById(R.id.add_book_expand_image);
        coverImage = (ImageView) rootView.findViewById(R.id.add_book_thumbnail);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().logEvent("action_book_cover_picker_opened", null);
                final CoverPickerSheet coverPicker = CoverPickerSheet.newInstance();
                // The remove option only appears when the host reports that a cover is already
                // set.
                coverPicker.setShowRemove(coverPickedListener.hasCover());
                coverPicker.setListener(new CoverPickerSheet.CoverPickerListener() {
                    @Override
                    public void onCameraPicked() {
                        coverPicker.dismiss();
                        // Without camera permission the capture intent is not started. Request
                        // code 3 routes the user's answer to onRequestPermissionsResult, which
                        // opens the camera only if the permission is granted.
                        if (ContextCompat.checkSelfPermission(LibraryHelper.getInstance().getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                        }
                        else {
                            openCamera();
                        }
                    }

                    @Override
                    public void onGalleryPicked() {
                        coverPicker.dismiss();
                        openGallery();
                    }

                    @Override
                    public void onRemovePicked() {
                        coverPicker.dismiss();
                        resetCover();
                    }
                });
                // getActivity() is null when the fragment is detached, and in that case the sheet
                // is simply not shown.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    coverPicker.show(activity.getSupportFragmentManager(), coverPicker.getTag());
                }
            }
        });
        // Shows or hides the second and third author fields together. The second field's
        // visibility is taken as the current state, and the arrow icon is swapped to match.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText2 = (EditText) getView().findViewById(R.id.add_book_page1_author2);
                EditText editText3 = (EditText) getView().findViewById(R.id.add_book_page1_author3);
                if (editText2.getVisibility() == View.GONE) {
                    expandImage.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    editText2.setVisibility(View.VISIBLE);
                    editText3.setVisibility(View.VISIBLE);
                } else {
                    expandImage.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    editText2.setVisibility(View.GONE);
                    editText3.setVisibility(View.GONE);
                }
            }
        });

        //summary
        EditText summary = (EditText) rootView.findViewById(R.id.add_book_page1_summary);
        // Stops the parent from intercepting touches while a finger is on the summary field, so
        // the field itself can scroll, and allows interception again on ACTION_UP. Returning false
        // leaves normal text handling to the EditText.
        summary.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.add_book_page1_summary) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        //load default language
        EditText editLanguage = (EditText) rootView.findViewById(R.id.add_book_page1_language);
        // An unset preference yields an empty string. A stored value equal to the placeholder text
        // also leaves the field empty rather than showing that text.
        String defaultLanguage = LibraryHelper.getInstance().getAppPreferences().getString(getString(R.string.settings_pref_default_language_key), "");
        if (defaultLanguage.equals(getString(R.string.settings_language_default_text))) {
            defaultLanguage = "";
        }
        editLanguage.setText(defaultLanguage);
        return rootView;
    }

    /**
     * Restores the placeholder image and tells the host to drop its stored cover.
     */
    private void resetCover() {
        coverImage.setImageResource(R.drawable.ic_no_cover);
        coverPickedListener.clearCover();
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 marks this result as a gallery pick in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent is started only if some activity can handle it; otherwise nothing
        // happens. Request code 2 marks its result.
        if (takePictureIntent.resolveActivity(LibraryHelper.getInstance().getContext().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 2);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onAttach has already run and the form's views are in the activity at this point.
        this.completeListener.onComplete();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            completeListener = (OnCompleteListener) getActivity();
            coverPickedListener = (BookFormListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnCompleteListener and BookFormListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: the chosen content URI is loaded into a full bitmap. On an IOException
        // the stack trace is printed and the cover is left unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(LibraryHelper.getInstance().getContext().getContentResolver(), uri);
                coverImage.setImageBitmap(bitmap);
                coverPickedListener.onCoverPicked(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Camera result: the image arrives as a bitmap in the "data" extra of the returned
            // intent, and it is used only when extras are present.
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap bitmap = (Bitmap) extras.get("data");
                coverImage.setImageBitmap(bitmap);
                coverPickedListener.onCoverPicked(bitmap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
            else {
                showMessage(getString(R.string.cover_pick_grant_camera_permission_msg), Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Shows a snackbar anchored to the activity's coordinator layout. Does nothing when the
     * fragment has no activity.
     */
    private void showMessage(String message, int duration) {
        Activity activity = getActivity();
        if (activity != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout)activity.findViewById(R.id.add_book_coordinator_layout);
            Snackbar snackbar = Snackbar.make(coordinatorLayout, message, duration);
            snackbar.show();
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface BookFormListener {
        void onCoverPicked(Bitmap bitmap);
        void clearCover();
        boolean hasCover();
    }
}
