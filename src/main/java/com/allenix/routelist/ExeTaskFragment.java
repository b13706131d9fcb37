/*
 * Shows the tasks of the way point held in ExeActivity, lets the user reject or complete the tasks
 * that are in progress, and manages photos tied to that point's counterparty and coordinates.
 * onCreateView calls takeTask, which fetches the task list through SendMonitor, updates the way
 * point's done flags and passes the response to makeTask; makeTask inflates one row per task and
 * calls takePhoto for each row to fetch and draw its thumbnails. Tapping a row's camera view
 * records the row in save_ill and starts the camera; onActivityResult then calls setPic, which
 * previews the file and, on Save, uploads it and redraws that row. Task actions notify the host
 * activity through OnFragmentInteractionListener and then reload the whole list with takeTask.
 */
package com.allenix.routelist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.github.aakira.expandablelayout.ExpandableWeightLayout;
import com.allenix.routelist.db.DBHelperLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws; every server
 * call goes through SendMonitor and is judged by the "code" field of the returned JSONObject.
 */
public class ExeTaskFragment extends Fragment {

    private static final String TAG = "--ExeTaskFragment-- ";

    /**
     * Points at the thumbnail strip of the row most recently redrawn by makePhoto; each redraw
     * reassigns it.
     */
    private LinearLayout llPhoto;
    /**
     * Photo list parsed from the latest successful makePhoto response; openDialog and delPhoto
     * index into it with posPhoto, so it always reflects whichever row was redrawn last.
     */
    private JSONArray photoJSONArray;
    private Context context;
    /**
     * Row whose camera view was tapped; after a successful upload in setPic, takePhoto(save_ill)
     * redraws the thumbnails of this row only.
     */
    View save_ill;

    private View view;

    /**
     * Index of the photo opened in openDialog, read back by delPhoto to find the id to delete.
     */
    int posPhoto;
    /**
     * Request code matched in onActivityResult to pick out the camera result from any other.
     */
    static final int REQUEST_TAKE_PHOTO = 2018;
    /**
     * Set by createImageFile before the camera starts, and read back in onActivityResult once the
     * camera app has written the file. It is kept in the saved state, since the activity may be
     * recreated while the camera is open.
     */
    String mCurrentPhotoPath;
    /**
     * File previewed and uploaded by setPic; it is deleted after a 201 reply or when the user
     * picks Exit.
     */
    private File fImg;

    /**
     * Passed with the permission request, which is made through the host activity rather than this
     * fragment.
     */
    static final int REQUEST_PERMISSIONS_CODE = 3759;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context because it is cast to Activity for
        // requestPermissions and is used for dialogs and SendMonitor calls.
        context = getActivity();
        // Restoring the path lets onActivityResult find the photo when the fragment was recreated
        // while the camera app was open.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Read by makePhoto and openDialog: a "dev" entry replaces the default base address that image
     * paths are appended to.
     */
    private SharedPreferences sPref;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_exe_task, container, false);
        // sPref must be set before takeTask runs, because takeTask reaches makePhoto, which reads
        // it.
        sPref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // The list is fetched and rebuilt every time the view is created, so it reflects the
        // server state, not any kept state.
        takeTask();
        Log.d("==============", "ExeTaskFragment onCreateView active=" + ExeActivity.active);
        return view;
    }

    /**
     * Builds one row per task from a takeTask response; a code other than 200 only logs and leaves
     * the current rows as they are.
     */
    private void makeTask(JSONObject resRout) {
        try {
            if (resRout.getInt("code") == 200) {
                Log.d("==============", "makeTask");

                LinearLayout ll = view.findViewById(R.id.task_ll);
                // Rows from the previous load are cleared, since takeTask calls this again after
                // every reject or complete action.
                ll.removeAllViews();

                JSONArray taskJSONArray = new JSONArray(resRout.getString("data"));
                if (taskJSONArray.length() > 0) {
                    // Stays true until the first in-progress task, so only that row keeps the
                    // layout's initial expand state; later in-progress rows and every DOWN or
                    // REJECT row are toggled. For statuses IN_PROGRESS, IN_PROGRESS, DOWN, the
                    // first row is untouched and the other two are toggled.
                    Boolean fel = true;
                    for (int i = 0; i < taskJSONArray.length(); i++) {
                        JSONObject jsonObject = taskJSONArray.getJSONObject(i);
                        // Inflate one task row
                        final View ill = getLayoutInflater().inflate(R.layout.content_task, null);
                        TextView t_tv1 = ill.findViewById(R.id.t_tv1);
                        TextView t_tv2 = ill.findViewById(R.id.t_tv2);
                        Button bt1 = ill.findViewById(R.id.t_bt1);
                        Button bt2 = ill.findViewById(R.id.t_bt2);
                        Button bt2d = ill.findViewById(R.id.t_bt2d);
                        final ExpandableWeightLayout mEL = ill.findViewById(R.id.t_el);
                        t_tv1.setText(jsonObject.getString("task_list_name"));
                        t_tv2.setText(jsonObject.getString("task_list_description"));
                        // Tapping the task name toggles the expandable part of this same row.
                        t_tv1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final ExpandableWeightLayout mEL = ill.findViewById(R.id.t_el);
                                mEL.toggle();
                            }
                        });

                        // In-progress tasks hide the finished-state group (disBtn) and relabel bt1
                        // and bt2 as reject and complete actions.
                        if ("IN_PROGRESS".equals(jsonObject.getString("status"))) {
                            ill.findViewById(R.id.disBtn).setVisibility(View.GONE);
                            bt1.setText(getString(R.string.rejection));
                            bt1.setTextColor(Color.RED);
                            bt2.setText(getString(R.string.executed));
                            if (fel) {
                                fel = false;
                            } else {
                                mEL.toggle();
                            }
                            // Actions are wired only while ExeActivity.active is set; otherwise
                            // the buttons stay disabled and, further down, both button groups are
                            // hidden.
                            if (ExeActivity.active) {
                                bt1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Builds the reject dialog with a spinner of reasons from
                                        // the spRejectTask array; the dialog can only be closed by
                                        // its buttons because it is not cancelable.
                                        View subView = LayoutInflater.from(context).inflate(R.layout.dialog_reject, null);
                                        Spinner spType = subView.findViewById(R.id.SpinnerType);
                                        final String[] rejectReasons = getResources().getStringArray(R.array.spRejectTask);
                                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                                                rejectReasons);
                                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spType.setAdapter(spinnerArrayAdapter);
                                        ((TextView) subView.findViewById(R.id.Title)).setText(R.string.Rejection_task);
                                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                                .setView(subView)
                                                .setNegativeButton(R.string.sCancel, null)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        try {
                                                            Log.d("====OnClickListener ", "Reject " + jsonObject.getString("id"));
                                                            String ss = "tasks/" + jsonObject.getString("id") + "/";
                                                            JSONObject post = new JSONObject();
                                                            // The reason sent is the text of the chosen spinner
                                                            // item, taken from the same array that fills the
                                                            // adapter, so the position always points into
                                                            // rejectReasons.
                                                            post.put("reject_comment", rejectReasons[spType.getSelectedItemPosition()]);
                                                            post.put("status", "REJECT");
                                                            String str = post.toString();
                                                            // PUTs {"reject_comment": reason, "status":
                                                            // "REJECT"} to tasks/<id>/ with ExeActivity.idpoi as
                                                            // the fourth argument; any code below 300 counts as
                                                            // success.
                                                            JSONObject resRout = new SendMonitor(context)
                                                                    .execute("PUT", ss, str, ExeActivity.idpoi);
                                                            if (resRout.getInt("code") < 300) {
                                                                // On success the point is marked as having a
                                                                // finished task, the host is told action 1, and
                                                                // takeTask reloads so this row shows its new status.
                                                                ExeActivity.wayPoint.done_one = true;
                                                                mListener.onFragmentInteraction(1);
                                                                takeTask();
                                                            }
                                                        } catch (NullPointerException e) {
                                                            Log.d("==============", "Отказ от одной задачиNullPointerException (openTextDialogDiscGoods)");
                                                            e.printStackTrace();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .setCancelable(false)
                                                .create();
                                        alertDialog.show();
                                    }
                                });
                                // Completing a task sends a fixed {"status":"DOWN"} body to the
                                // same tasks/<id>/ path; success reports action 2 to the host and
                                // reloads the list.
                                bt2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Log.d("====OnClickListener ", "Down " + jsonObject.getString("id"));
                                            String ss = null;
                                            try {
                                                ss = "tasks/" + jsonObject.getString("id") + "/";
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            JSONObject resRout = new SendMonitor(context)
                                                    .execute("PUT", ss, "{\"status\":\"DOWN\"}", ExeActivity.idpoi);
                                            if (resRout.getInt("code") < 300) {
                                                ExeActivity.wayPoint.done_one = true;
                                                mListener.onFragmentInteraction(2);
                                                Log.d("==============", "DOWN ");
                                                takeTask();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                bt1.setEnabled(false);
                                bt2.setEnabled(false);
                            }
                        } else if ("DOWN".equals(jsonObject.getString("status"))) {
                            ill.findViewById(R.id.enBtn).setVisibility(View.GONE);
                            bt2d.setText(R.string.Task_completed);
                            mEL.toggle();
                            ExeActivity.wayPoint.done_one = true;
                        } else if ("REJECT".equals(jsonObject.getString("status"))) {
                            ill.findViewById(R.id.enBtn).setVisibility(View.GONE);
                            bt2d.setText(R.string.Task_rejected);
                            mEL.toggle();
                            ExeActivity.wayPoint.done_one = true;
                        }
                        // When the activity is not active, both button groups are hidden whatever
                        // the status, leaving only the text and photos.
                        if (!ExeActivity.active) {
                            ill.findViewById(R.id.enBtn).setVisibility(View.GONE);
                            ill.findViewById(R.id.disBtn).setVisibility(View.GONE);
                        }
                        // Each row makes its own photo request before it is added, so a list of N
                        // tasks costs N photo requests.
                        takePhoto(ill);
                        ll.addView(ill);
                    }
                } else {
                    TextView itv1 = new TextView(view.getContext());
                    itv1.setTextColor(Color.parseColor("#006400"));
                    itv1.setTextSize(32);
                    itv1.setText(R.string.no_tasks_for_this_point);
                    ExeActivity.wayPoint.done_tasks = true;
                    ll.addView(itv1);
                }
            } else {
                Log.d("==============", "Internet error (for done) ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches tasks/?way_point=<idpoi>; when every task is DOWN or REJECT (none IN_PROGRESS),
     * done_tasks and done_one are set and the host is told action 2 before the rows are built. For
     * statuses DOWN, IN_PROGRESS the loop stops at the second task and done_tasks becomes false.
     * An empty list or a code other than 200 changes no flag and builds no rows.
     */
    private void takeTask() {
        try {
            String ss = "tasks/?way_point=" + ExeActivity.idpoi;
            JSONObject resRout = new SendMonitor(context).execute("GET", ss, null, null);
            if (resRout.getInt("code") == 200) {
                Log.d("==============", "takeTask fDone");
                JSONArray taskJSONArray = new JSONArray(resRout.getString("data"));
                if (taskJSONArray.length() > 0) { // если задачи есть
                    Boolean fDone = true;
                    for (int i = 0; i < taskJSONArray.length(); i++) {
                        JSONObject jsonObject = taskJSONArray.getJSONObject(i);
                        if ("IN_PROGRESS".equals(jsonObject.getString("status"))) {
                            fDone = false;
                            break;
                        }
                    }
                    if (fDone) {
                        ExeActivity.wayPoint.done_tasks = true;
                        ExeActivity.wayPoint.done_one = true;
                        // mListener is null only before onAttach or after onDetach, so the host is
                        // notified only while the fragment is attached.
                        if (mListener != null) {
                            mListener.onFragmentInteraction(2);
                        }
                    } else {
                        ExeActivity.wayPoint.done_tasks = false;
                    }
                    makeTask(resRout);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the photos of the point only when the counterparty code is non-empty and
     * the latitude is above zero. For code C1 at 55.7, 37.6 the path is
     * photo_destination/C1/55.7:37.6/ and dbid is C1/55.7:37.6. Otherwise null goes to makePhoto,
     * which then leaves the row's photo area and camera view untouched.
     */
    private void takePhoto(View ill) {
        JSONObject resRout = null;
        if (!ExeActivity.wayPoint.getCounterpartyCode().equals("") && ExeActivity.wayPoint.geo_coords_latitude > 0) {
            String ss = "photo_destination/" +
                    ExeActivity.wayPoint.getCounterpartyCode() + "/" +
                    ExeActivity.wayPoint.geo_coords_latitude + ":" + ExeActivity.wayPoint.geo_coords_longitude + "/";
            JSONObject params = new JSONObject();
            try {
                params.put("type", "take");
                params.put("dbid", ExeActivity.wayPoint.getCounterpartyCode() + "/" +
                        ExeActivity.wayPoint.geo_coords_latitude + ":" + ExeActivity.wayPoint.geo_coords_longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resRout = new SendMonitor(context).execute("GET", ss, null, params.toString());
        }
        makePhoto(resRout, ill);
    }

    /**
     * Redraws a row's thumbnails from a photo response; only a code of 200 does anything, and data
     * must be a JSON array of objects with an "image" path (and an "id" used by delPhoto).
     */
    private void makePhoto(JSONObject resRout, View ill) {
        try {
            if (resRout != null && resRout.getInt("code") == 200) {
                Log.d("==============", "Фото_take" + resRout.getString("data"));
                llPhoto = ill.findViewById(R.id.adr_llimg);
                // Clears the thumbnails of a previous draw, since this runs again after each
                // upload or delete.
                llPhoto.removeAllViewsInLayout();
                // Thumbnails are square with the strip's minimum height as their side; a minimum
                // height of 120 gives 120x120 images.
                int h = llPhoto.getMinimumHeight();
                int w = (int) (h * 1f);
                Log.d("====getMinimumHeight", " " + h + "x" + w);
                photoJSONArray = new JSONArray(resRout.getString("data"));
                if (photoJSONArray.length() > 0) {
                    // The photo block is shown only when at least one photo exists and is hidden
                    // for an empty list.
                    ill.findViewById(R.id.ll_photo_task).setVisibility(View.VISIBLE);
                    for (int i = 0; i < photoJSONArray.length(); i++) {
                        final ImageView iv = new ImageView(view.getContext());
                        iv.setPadding(8, 0, 8, 0);
                        JSONObject jsonObject = photoJSONArray.getJSONObject(i);

                        Glide
                                .with(view.getContext())
                                .load((sPref.contains("dev") ? sPref.getString("dev", "https://server.example") : "https://server.example") + jsonObject.getString("image"))
                                .override(w, h)
                                .centerCrop()
                                .into(iv);

                        // The content description carries the index i as text, and openDialog
                        // parses it back into posPhoto, so it must stay a plain decimal string.
                        iv.setContentDescription(String.valueOf(i));
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDialog(v.getContentDescription(), ill);
                            }
                        });
                        llPhoto.addView(iv);
                    }
                } else {
                    ill.findViewById(R.id.ll_photo_task).setVisibility(View.GONE);
                }

                // The camera listener is attached only after a 200 photo response, so rows without
                // a valid point have no working camera view.
                View t_ivph = ill.findViewById(R.id.t_ivph);
                t_ivph.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembers which row to redraw, because onActivityResult and setPic have
                        // no other link to the row that started the camera.
                        save_ill = ill;
                        dispatchTakePictureIntent();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * If either storage or camera permission is missing, it logs, requests both and returns
     * without starting the camera, so the user has to tap again after granting. Otherwise it
     * starts the camera only when an app handles the capture intent and the target file could be
     * created.
     */
    private void dispatchTakePictureIntent() {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new DBHelperLog(context).log("<font color=\"red\">=dispatchTakePictureIntent task = Permission(s) != PERMISSION_GRANTED</font>");

            ActivityCompat.requestPermissions(
                    (Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    REQUEST_PERMISSIONS_CODE
            );

        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared by the app, or
                    // getUriForFile throws; the camera app gets a content URI instead of a raw
                    // file path.
                    Uri photoURI = FileProvider.getUriForFile(view.getContext(),
                            "com.allenix.routelist",
                            photoFile);
                    // EXTRA_OUTPUT makes the camera write the full image into the file, which is
                    // why onActivityResult reads mCurrentPhotoPath rather than the returned
                    // Intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    List<ResolveInfo> resInfoList =
                            view.getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    // Each app that can handle the intent is granted read and write access to the
                    // URI, since the chosen camera app must write into a file this app owns.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        view.getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // Started from the fragment so the result is delivered to this fragment's
                    // onActivityResult.
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Creates an empty file named JPEG_<yyyyMMdd_HHmmss>_<random digits>.jpg in the app's external
     * Pictures directory; createTempFile adds the digits so two photos in the same second get
     * different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = view.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // The path must be stored before the camera starts, because it is the only link between
        // the file and the later result.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Deletes the photo at posPhoto by sending a GET with ?del=<id> plus params of type "del",
     * then hands the reply to makePhoto, so a 200 reply whose data is the updated list redraws the
     * row, and any other code leaves it as it was.
     */
    private void delPhoto(View ill) {
        JSONObject resRout = null;
        try {
            JSONObject jsonObject = photoJSONArray.getJSONObject(posPhoto);
            String ss = "photo_destination/" +
                    ExeActivity.wayPoint.getCounterpartyCode() + "/" +
                    ExeActivity.wayPoint.geo_coords_latitude + ":" + ExeActivity.wayPoint.geo_coords_longitude + "/?del=" + jsonObject.getString("id");
            JSONObject params = new JSONObject();
            params.put("type", "del");
            params.put("dbid", ExeActivity.wayPoint.getCounterpartyCode() + "/" +
                    ExeActivity.wayPoint.geo_coords_latitude + ":" + ExeActivity.wayPoint.geo_coords_longitude);
            params.put("id", jsonObject.getString("id"));
            resRout = new SendMonitor(context).execute("GET", ss, null, params.toString());
            makePhoto(resRout, ill);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the tapped photo full size; OK only closes the dialog, while the Delete button calls
     * delPhoto for the row the thumbnail belongs to.
     */
    private void openDialog(CharSequence contentDescription, View ill) {
        // The cast works because makePhoto stores the index with String.valueOf.
        posPhoto = Integer.parseInt((String) contentDescription);
        String imagePath = "";
        try {
            imagePath = photoJSONArray.getJSONObject(posPhoto).getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View subView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_adr_photo, null);
        ImageView subImageView = subView.findViewById(R.id.ivAdrPhotoDialog);
        Glide
                .with(view.getContext())
                .load((sPref.contains("dev") ? sPref.getString("dev", "https://server.example") : "https://server.example") + imagePath)
                .into(subImageView);
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(view.getContext())
                .setView(subView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.Delete_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delPhoto(ill);
                    }
                })
                .create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture opens the preview; any other result or request code is ignored
        // here.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            setPic(mCurrentPhotoPath);
        }
    }

    /**
     * Shows the new photo in a dialog with a spinner hidden on both load success and failure; the
     * listener returns false so Glide still places the image or error itself.
     */
    private void setPic(String mCurrentPhotoPath) {
        fImg = new File(mCurrentPhotoPath);
        View subView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_adr_photo, null);
        ImageView subImageView = subView.findViewById(R.id.ivAdrPhotoDialog);
        final ProgressBar progressBar = subView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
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

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(view.getContext())
                .setView(subView)
                .setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save re-decodes the file as a 1280x1280 center-cropped bitmap, encodes
                        // it at quality 75 with Utils.encodeImage, and POSTs {"image": ...} to the
                        // point's photo path with params of type "save".
                        ExeActivity.progressExe.setVisibility(View.VISIBLE);
                        Log.d("Photo", "нажали сохранить");
                        Glide.with(view.getContext())
                                .load(fImg)
                                .asBitmap()
                                .centerCrop()
                                .override(1280, 1280)
                                .into(new SimpleTarget<Bitmap>(1280, 1280) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        Log.d("Photo", "onResourceReady");
                                        Log.d("Photo", "Bitmap Dimen : " + resource.getWidth() + "x" + resource.getHeight());
                                        String sImgf;
                                        try {
                                            sImgf = Utils.encodeImage(resource, 75);
                                            Log.d("Photo", " закодировали в строку encodeImage length : " + sImgf.length());

                                            JSONObject post = new JSONObject();
                                            post.put("image", sImgf);
                                            String str = post.toString();

                                            String ss = "photo_destination/" +
                                                    ExeActivity.wayPoint.getCounterpartyCode() + "/" +
                                                    ExeActivity.wayPoint.geo_coords_latitude + ":" + ExeActivity.wayPoint.geo_coords_longitude + "/";
                                            Log.d("Photo", "старт отправки");
                                            JSONObject params = new JSONObject();
                                            params.put("type", "save");
                                            params.put("dbid", ExeActivity.wayPoint.getCounterpartyCode() + "/" +
                                                    ExeActivity.wayPoint.geo_coords_latitude + ":" + ExeActivity.wayPoint.geo_coords_longitude);
                                            JSONObject resRout = new SendMonitor(context).execute("POST", ss, str, params.toString());
                                            // Only 201 counts as success: the local file is
                                            // deleted and save_ill is redrawn with the new photo
                                            // list; any other code keeps the file. Every branch,
                                            // including both catch blocks and onLoadFailed, hides
                                            // progressExe, so the progress view never stays shown.
                                            if (resRout.getInt("code") == 201) {
                                                Log.d("==============", "Фото отправлено " + resRout.getString("data"));
                                                fImg.delete();
                                                takePhoto(save_ill);
                                                Log.d("Photo", "перестроили ");
                                                ExeActivity.progressExe.setVisibility(View.GONE);
                                            } else {
                                                Log.d("==============", "Internet error (for done) " + resRout.getString("code"));
                                                ExeActivity.progressExe.setVisibility(View.GONE);
                                            }
                                        } catch (NullPointerException e) {
                                            Log.d("===============", "NullPointerException (CAMERA_RESULT)");
                                            e.printStackTrace();
                                            ExeActivity.progressExe.setVisibility(View.GONE);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ExeActivity.progressExe.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        Log.d("Photo", "onLoadFailed " + e);
                                        ExeActivity.progressExe.setVisibility(View.GONE);
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit discards the capture by deleting the file without sending anything.
                        fImg.delete();
                    }
                })
                .create();
        alertDialog.show();
    }


    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action);
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the listener fail on attach instead of later in a
        // button handler.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + "OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so takeTask does not call into a detached activity.
        mListener = null;
    }

}
