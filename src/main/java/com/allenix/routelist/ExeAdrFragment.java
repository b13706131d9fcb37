/*
 * Shows one way point's address screen: its commentary, three action buttons, a collapsible
 * section, a map centred on the point and a strip of photos stored on a server. The way point, the
 * active flag, the button label, the progress spinner and the next-tab index are static fields of
 * ExeActivity that this code both reads and writes. The photo flow works like this: takePhoto asks
 * the server for the list, and makePhoto rebuilds the strip from the reply. The camera or gallery
 * tiles lead through onActivityResult to setPic, which previews and uploads a picture. A thumbnail
 * opens openDialog, which can call delPhoto. The inflated view is held in a static field so the
 * static setSost can reach it, so onCreateView must run before setSost.
 */
package com.allenix.routelist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.github.aakira.expandablelayout.ExpandableWeightLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allenix.routelist.db.DBHelperLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.allenix.routelist.ExeActivity.active;
import static com.allenix.routelist.ExeActivity.nextTab;
import static com.allenix.routelist.ExeActivity.progressExe;
import static com.allenix.routelist.ExeActivity.textButton;
import static com.allenix.routelist.ExeActivity.wayPoint;

/**
 * The map is requested with getMapAsync(this), so onMapReady on this instance receives it. The
 * host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class ExeAdrFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set in onAttach and cleared in onDetach. The button handlers check it for null because a
     * click can arrive while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    private GoogleMap gMap;
    private MapView mMapView;

    /**
     * Shared by every instance and replaced on each onCreateView, so setSost always works on the
     * most recently inflated layout.
     */
    private static View view;
    private SharedPreferences sPref;
    private Context context;

    private ExpandableWeightLayout mExpandLayout;
    private ImageView badrExpand;
    /**
     * True while the up chevron is shown. It is reset to true each time the view is built and only
     * stays in step with the layout while every toggle goes through this button.
     */
    private Boolean fBbadrExpand;

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int RESULT_LOAD_IMAGE = 2;
    /**
     * Passed with both permission requests.
     */
    static final int REQUEST_PERMISSIONS_CODE = 5767;

    /**
     * Path of the last temporary file created for the camera. setPic compares a file against it,
     * so only this file is ever deleted. It is saved and restored with the instance state.
     */
    String mCurrentPhotoPath;

    private LinearLayout llPhoto;
    /**
     * The file previewed in the dialog that is currently open. Its buttons read this field when
     * clicked, not when the dialog was built.
     */
    private File fImg;
    /**
     * Last photo list from the server. Each thumbnail carries its index into this array, and
     * posPhoto holds the index chosen in openDialog for delPhoto to use.
     */
    private JSONArray photoJSONArray;
    int posPhoto;


    public ExeAdrFragment() {
    }

    /**
     * Both arguments are ignored, and the instance has no arguments bundle.
     */
    public static ExeAdrFragment newInstance(String param1, String param2) {
        return new ExeAdrFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        // The camera may outlive this fragment: the path of its file comes back with the state
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_exe_adr, container, false);
        mExpandLayout = view.findViewById(R.id.expandableLayout);
        sPref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        TextView cContent = view.findViewById(R.id.adr_com_cont);
        // wayPoint must already be set by the activity, since its commentary and coordinates are
        // read while the view is built.
        cContent.setText(wayPoint.commentary);
        // The photo list is fetched and the strip filled while the view is being built. The
        // server's reply is used directly once execute returns.
        takePhoto();
        // The three buttons only forward the codes 11, 12 and 13 to the host. What each code does
        // is up to the listener.
        view.findViewById(R.id.adr_bt1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFragmentInteraction(11);
                }
            }
        });
        view.findViewById(R.id.adr_bt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFragmentInteraction(12);
                }
            }
        });
        view.findViewById(R.id.adr_bt3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFragmentInteraction(13);
                }
            }
        });

        badrExpand = view.findViewById(R.id.exbutton);
        badrExpand.setImageResource(R.drawable.chevron_up);
        // Every new view starts expanded with the up chevron, whatever state the previous view was
        // in.
        fBbadrExpand = true;
        badrExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExpandLayout.toggle();
                if (fBbadrExpand){
                    badrExpand.setImageResource(R.drawable.chevron_down);
                    fBbadrExpand = false;
                } else {
                    badrExpand.setImageResource(R.drawable.chevron_up);
                    fBbadrExpand = true;
                }
            }
        });

        mMapView = view.findViewById(R.id.adrMapView);
        if (mMapView != null) {
            // The MapView is created without saved state and resumed at once, before the map is
            // requested. The fragment's own lifecycle methods below pass on the rest.
            mMapView.onCreate(null);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }
        // Runs last, after the static view has been assigned, because setSost reads the buttons
        // through it.
        setSost();
        return view;
    }

    private File createImageFile() throws IOException {
        // createTempFile adds random characters after the prefix, so two captures in the same
        // second still get distinct files in the app's external Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = view.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded before the camera starts. The camera reply carries no path, so onActivityResult
        // relies on this field.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        // Both storage and camera permission are required. If either is missing, both are
        // requested and nothing is launched, so the user has to tap the tile again once permission
        // is granted. The request goes through the activity, which is cast from context.
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA))
                != PackageManager.PERMISSION_GRANTED){
            new DBHelperLog(context).log("<font color=\"red\">=dispatchTakePictureIntent= Permission(s) != PERMISSION_GRANTED</font>");
            ActivityCompat.requestPermissions((Activity) context, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA },
                    REQUEST_PERMISSIONS_CODE);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider that the app declares;
                    // otherwise getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(view.getContext(),
                            "com.allenix.routelist", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    List<ResolveInfo> resInfoList = view.getContext().getPackageManager()
                            .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    // A content URI is readable only by apps it is granted to. Each activity that
                    // could handle the capture gets read and write access so it can write the
                    // photo into the file.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        view.getContext().grantUriPermission(
                                packageName, photoURI,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult under REQUEST_TAKE_PHOTO.
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    private void dispatchTakeGalleryIntent() {
        // Only the storage permission is checked here, although both are requested. Unlike the
        // camera path, this request goes through the fragment.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new DBHelperLog(context).log("<font color=\"red\">=dispatchTakeGalleryIntent= Permission(s) != PERMISSION_GRANTED</font>");
            requestPermissions(new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA },
                    REQUEST_PERMISSIONS_CODE);
        } else {
            // ACTION_PICK over external MediaStore images. The chosen item's URI comes back in the
            // RESULT_LOAD_IMAGE branch.
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, RESULT_LOAD_IMAGE);
        }
    }

    /**
     * This previews the image in a dialog. Save uploads it. Exit deletes the file at the given
     * path when it is the camera's file, which the app created; a gallery file stays.
     */
    private void setPic(String mCurrentPhotoPath) {
        // The parameter hides the field of the same name. The field version, read through
        // ExeAdrFragment.this, still holds the camera file's path for the delete checks.
        fImg = new File(mCurrentPhotoPath);

        final LayoutInflater factory = LayoutInflater.from(view.getContext());
        final View subView = factory.inflate(R.layout.dialog_adr_photo, null);
        ImageView subImageView = subView.findViewById(R.id.ivAdrPhotoDialog);
        final ProgressBar progressBar = subView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The preview is scaled and centre-cropped to fit 1280 by 1280. Both listener callbacks
        // return false, so Glide still applies the result or error itself; they only hide the
        // dialog spinner.
        Glide
                .with(view.getContext())
                .load(fImg)
                .override(1280, 1280)
                .centerCrop()
                .listener(new RequestListener<File, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(subImageView);

        new AlertDialog.Builder(view.getContext())
                .setView(subView)
                .setPositiveButton(R.string.Save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                progressExe.setVisibility(View.VISIBLE);
                                Log.d("Photo", "нажали сохранить");
                                // The file is decoded again as a Bitmap, centre-cropped to a 1280
                                // by 1280 target, so the upload uses that bitmap rather than the
                                // original file's bytes.
                                Glide
                                        .with(view.getContext())
                                        .load(fImg)
                                        .asBitmap()
                                        .centerCrop()
                                        .override(1280, 1280)
                                        .into(new SimpleTarget<Bitmap>(1280,1280) {
                                            @Override
                                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                Log.d("Photo", "onResourceReady");
                                                Log.d("Photo", "Bitmap Dimen : " + resource.getWidth() + "x" + resource.getHeight());
                                                try {
                                                    // The encoded string goes into a JSON body under the
                                                    // key "image".
                                                    String sImgf = Utils.encodeImage(resource, 75);
                                                    Log.d("Photo", " закодировали в строку encodeImage length : " +  sImgf.length());
                                                    JSONObject post = new JSONObject();
                                                    post.put("image", sImgf);
                                                    String str = post.toString();

                                                    // The server key is the counterparty code followed
                                                    // by latitude and longitude. For code A1 at 49.97
                                                    // and 36.3 it becomes
                                                    // "photo_destination/A1/49.97:36.3/". takePhoto and
                                                    // delPhoto build the same key, so uploads, listing
                                                    // and deletes all address one record.
                                                    String ss = "photo_destination/" + wayPoint.getCounterpartyCode()+"/"+wayPoint.geo_coords_latitude+":"+wayPoint.geo_coords_longitude+"/";
                                                    Log.d("Photo", "старт отправки");

                                                    JSONObject params = new JSONObject();
                                                    params.put("type", "save");
                                                    params.put("dbid", wayPoint.getCounterpartyCode()+"/"+wayPoint.geo_coords_latitude+":"+wayPoint.geo_coords_longitude);

                                                    // The returned JSONObject is used right away. Its
                                                    // "code" decides the outcome, and "data" is only
                                                    // logged.
                                                    final JSONObject resRout = new SendMonitor(context).execute("POST",  ss, str, params.toString());
                                                    // Only 201 counts as saved. On success the camera's
                                                    // file is removed and the strip is refetched. On any
                                                    // other code the file is kept and the spinner is
                                                    // hidden.
                                                    if (resRout.getInt("code") == 201) {
                                                        Log.d("==============", "Фото отправлено "+  resRout.getString("data"));
                                                        if (fImg.getPath().equals(ExeAdrFragment.this.mCurrentPhotoPath)) fImg.delete();
                                                        // The strip is refetched from the server rather than
                                                        // patched locally, so it shows the server's list
                                                        // including the new photo.
                                                        takePhoto();
                                                        Log.d("Photo", "перестроили ");
                                                        progressExe.setVisibility(View.GONE);
                                                    } else {
                                                        Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                                                        progressExe.setVisibility(View.GONE);
                                                    }
                                                }catch (NullPointerException e) {
                                                    Log.d("===============", "NullPointerException (CAMERA_RESULT)");
                                                    e.printStackTrace();
                                                    progressExe.setVisibility(View.GONE);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    progressExe.setVisibility(View.GONE);
                                                }
                                            }

                                            @Override
                                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                                Log.d("Photo", "onLoadFailed " + e);
                                                progressExe.setVisibility(View.GONE);
                                            }
                                        });

                            }
                        }
                )
                .setNegativeButton(R.string.Exit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only the camera's file is the app's own; a gallery pick's
                                // path points at the gallery's file, which stays.
                                if (fImg.getPath().equals(ExeAdrFragment.this.mCurrentPhotoPath)) fImg.delete();
                            }
                        }
                )
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Because EXTRA_OUTPUT was given, the camera writes into the file at mCurrentPhotoPath and
        // the returned intent is not used. A cancelled capture reaches neither branch.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            setPic(mCurrentPhotoPath);
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null){
            Uri selectedImage = data.getData();
            // The DATA column holds a file path, which setPic needs because it works on a File.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // A document-provider or cloud pick may give no cursor, no row or no file path; then
            // there is no file to preview.
            if (cursor == null) return;
            String picturePath = null;
            try {
                // getColumnIndex returns -1 when the provider has no such column, so the check
                // keeps getString from being called with a bad index.
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) picturePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            if (picturePath != null) setPic(picturePath);
        }
    }

    /**
     * The strip is rebuilt only when the reply is non-null with code 200. Any other reply leaves
     * the strip as it was; right after inflation that means it also lacks the camera and gallery
     * tiles. "data" must be a JSON array string whose items carry "image" and "id".
     */
    private void makePhoto(JSONObject resRout) {
        try {
            if (resRout != null && resRout.getInt("code") == 200) {
                Log.d("==============", "Фото_take"+  resRout.getString("data"));
                llPhoto = view.findViewById(R.id.adr_llimg);
                llPhoto.removeAllViews();
                // Thumbnails are square: the width copies the strip's minimum height, so a minimum
                // height of 200 gives 200 by 200.
                int h = llPhoto.getMinimumHeight();
                int w = (int) (h * 1.0f);
                Log.d("====getMinimumHeight", " "+h + "x"+w);
                photoJSONArray = new JSONArray(resRout.getString("data"));
                for(int i=0; i<photoJSONArray.length(); i++){
                    ImageView iv = new ImageView(view.getContext());
                    iv.setPadding(8,0,8,0);
                    JSONObject jsonObject = photoJSONArray.getJSONObject(i);
                    // The URL is the "dev" preference, when that key exists, followed by the
                    // item's "image" path. Otherwise the built-in server address is used in place
                    // of the preference.
                    Glide
                            .with(view.getContext())
                            .load((sPref.contains("dev") ? sPref.getString("dev","https://server.example"):"https://server.example")+ jsonObject.getString("image"))
                            .override(w,h)
                            .centerCrop()
                            .into(iv);
                    // The index is stored as text in the content description, and openDialog
                    // parses it back to find the array entry.
                    iv.setContentDescription(String.valueOf(i));
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDialog(v.getContentDescription());
                        }
                    });
                    llPhoto.addView(iv);
                }
                // The camera and gallery tiles always come after the thumbnails, so an empty list
                // still shows these two tiles.
                ImageView ivAddPhoto = new ImageView(view.getContext());
                ivAddPhoto.setPadding(8,44,8,8);
                ivAddPhoto.setImageResource(R.drawable.add_photo);
                ivAddPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchTakePictureIntent();
                    }
                });
                llPhoto.addView(ivAddPhoto);
                ImageView ivAddImg = new ImageView(view.getContext());
                ivAddImg.setPadding(8,44,8,8);
                ivAddImg.setImageResource(R.drawable.add_img);
                ivAddImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchTakeGalleryIntent();
                    }
                });
                llPhoto.addView(ivAddImg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void takePhoto(){
        JSONObject resRout = null;

        // Only points with a non-empty counterparty code and a latitude above zero are queried.
        // Otherwise makePhoto receives null and leaves the strip untouched.
        if(!wayPoint.getCounterpartyCode().equals("") && wayPoint.geo_coords_latitude >0) {
            String ss = "photo_destination/" + wayPoint.getCounterpartyCode() + "/" + wayPoint.geo_coords_latitude + ":" + wayPoint.geo_coords_longitude + "/";
            JSONObject params = new JSONObject();
            try {
                params.put("type", "take");
                params.put("dbid", wayPoint.getCounterpartyCode() + "/" + wayPoint.geo_coords_latitude + ":" + wayPoint.geo_coords_longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A GET with no body. The params JSON carries the operation "take" and the same key as
            // the path.
            resRout = new SendMonitor(context).execute("GET", ss, null, params.toString());
        }
        makePhoto(resRout);
    }

    /**
     * Deletes the entry at posPhoto, so openDialog must have set that index against the current
     * photoJSONArray.
     */
    private void delPhoto(){
        try {
            JSONObject jsonObject = photoJSONArray.getJSONObject(posPhoto);

            // The photo id is sent both as the "del" query parameter and in params. For id 7 the
            // path ends in "/?del=7".
            String ss = "photo_destination/" + wayPoint.getCounterpartyCode() + "/" + wayPoint.geo_coords_latitude + ":" + wayPoint.geo_coords_longitude
                    + "/?del=" + jsonObject.getString("id");
            JSONObject params = new JSONObject();
            params.put("type", "del");
            params.put("dbid", wayPoint.getCounterpartyCode() + "/" + wayPoint.geo_coords_latitude + ":" + wayPoint.geo_coords_longitude);
            params.put("id", jsonObject.getString("id"));
            final JSONObject resRout = new SendMonitor(context).execute("GET", ss, null, params.toString());
            // The reply to the delete is treated as a fresh list, so the strip is rebuilt only if
            // the server answers 200.
            makePhoto(resRout);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void openDialog(CharSequence contentDescription) {
        // The content description was set with String.valueOf, so the cast and parse recover the
        // thumbnail's index.
        posPhoto = Integer.parseInt((String) contentDescription);
        // If the entry cannot be read, cD stays empty and the dialog loads the bare base address.
        String cD = "";
        try {
            JSONObject jsonObject = photoJSONArray.getJSONObject(posPhoto);
            cD = jsonObject.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LayoutInflater factory = LayoutInflater.from(view.getContext());
        View subView = factory.inflate(R.layout.dialog_adr_photo, null);
        ImageView subImageView = subView.findViewById(R.id.ivAdrPhotoDialog);

        Glide
                .with(view.getContext())
                .load((sPref.contains("dev") ? sPref.getString("dev","https://server.example"):"https://server.example")+ cD)
                .into(subImageView);

        // OK only closes the dialog, while Delete_photo deletes the entry at posPhoto chosen
        // above.
        new AlertDialog.Builder(view.getContext())
                .setView(subView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.Delete_photo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                              delPhoto();
                            }
                        }
                )
                .create()
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView already resumed the MapView once, and these overrides pass the later
        // lifecycle steps on to it.
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null) mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to the view, so it is destroyed together with the view rather than
        // the fragment.
        if (mMapView != null) mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        mapContent(gMap);
    }

    private void mapContent(GoogleMap gMap) {
        LatLng loc;
        double lat = wayPoint.geo_coords_latitude;
        double lng = wayPoint.geo_coords_longitude;
        // A latitude of exactly zero counts as having no position: the camera moves to a fixed
        // fallback point and no marker is added.
        if (lat==0){
            loc = new LatLng(49.970000,36.300000);
        } else {
            loc = new LatLng(lat, lng);
            MarkerOptions mymark = new MarkerOptions().position(loc);
            mymark.icon(BitmapDescriptorFactory.fromResource(R.drawable.logo16x16));
            gMap.addMarker(mymark);
        }
        // Zoom 17 is close enough to show the surrounding streets.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, 17);
        gMap.moveCamera(cu);
        gMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * When a stage is done, nextTab is set to the tab after the completed stages, counted from 2.
     * Example: goods present and issued, payment taken, tasks_count "3" and tasks not done gives
     * 2+1+1 = 4, and button 2 reads the task label. Goods not yet issued gives 2 with the
     * Issue_goods label. nextTab is written only when active and done_one are both true.
     */
    public static void setSost() {
        if (active) {
            (view.findViewById(R.id.adr_bt1)).setVisibility(View.VISIBLE);
            Button bt2 = view.findViewById(R.id.adr_bt2);
            bt2.setText(textButton);
            bt2.setVisibility(View.VISIBLE);
            if (wayPoint.done_one){
                (view.findViewById(R.id.adr_bt1)).setVisibility(View.GONE);
                int i=2;
                // Pending goods take priority; payment and tasks are not checked until they are issued
                boolean goodsPending = false;
                // A point counts as carrying goods when it has either products or places.
                if (wayPoint.products_length > 0 || wayPoint.places_count > 0){
                    if (wayPoint.done_goods){
                        i++;
                    } else {
                        bt2.setText(R.string.Issue_goods);
                        goodsPending = true;
                    }
                }
                if (!goodsPending) {
                    if (wayPoint.done_pay){
                        i++;
                        // tasks_count is text and must parse as an integer, or parseInt throws
                        // NumberFormatException. It is checked only once payment is done.
                        if (Integer.parseInt(wayPoint.tasks_count) > 0) {
                            if (wayPoint.done_tasks) {
                                i++;
                            } else {
                                bt2.setText(R.string.task);
                            }
                        }
                    } else {
                        bt2.setText(R.string.Accept_payment);
                    }
                }
                nextTab = i;
            }
        } else {
            (view.findViewById(R.id.adr_bt1)).setVisibility(View.GONE);
            (view.findViewById(R.id.adr_bt2)).setVisibility(View.GONE);
        }
        (view.findViewById(R.id.adr_bt3)).setVisibility(View.VISIBLE);
    }

    /**
     * The host receives the button codes 11, 12 and 13 and decides what each one does.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action);
    }

}
