/*
 * Shows a home screen whose pager auto-advances through image URLs taken from a menu entry in the
 * passed content data, and drives the location permission prompts. The content arrives through the
 * fragment arguments set by newInstance and is read in onViewCreated, which builds the slider and
 * then checks fine and background location permission. A Timer thread posts a Runnable to a
 * main-thread Handler that advances the pager; it shares currentPage and NUM_PAGES with the
 * page-change listener. Permission requests go out under one request code, and
 * onRequestPermissionsResult sorts the results into full, foreground-only or denied access, each
 * followed by its own dialog.
 */
package com.dranotia.mistexperience.organisation.fragments.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.Content;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.contentjson.Menu;
import com.dranotia.mistexperience.organisation.fragments.home.adapter.HomePagerAdapter;
import com.dranotia.mistexperience.util.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment {

    public final static String TAG = HomeFragment.class.getSimpleName();
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * that carry this value.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 99;

    @BindView(R.id.viewPager)
    ViewPager viewPager;

    private Unbinder unbinder;
    /**
     * Read from the fragment arguments in onViewCreated; when null, no adapter is set on the
     * pager.
     */
    private ContentJson contentJson;
    private String[] imageList;

    final long DELAY_MS = 500; // delay in milliseconds before the ViewPager starts to be sliding
    final long PERIOD_MS = 3000; // time in milliseconds between successive task executions.
    /**
     * Index of the next page the slide task shows; both the timer Runnable and the page-change
     * listener write it.
     */
    int currentPage = 0;
    /**
     * Set from the length of the image list; the slide task wraps currentPage back to 0 when it
     * reaches this value.
     */
    int NUM_PAGES;
    private Timer timer;
    AlertDialog.Builder limitedFeatureBuilder;
    /**
     * Kept so hideLimitedFunctionalityDialog can dismiss the dialog most recently created by
     * showLimitedFunctionalityDialog.
     */
    AlertDialog limitedFeatureDialog;

    public HomeFragment() {
    }

    /**
     * Stores the content under the "content_json" key, which onViewCreated reads back; because it
     * sits in the arguments Bundle, it is available again when the system recreates the fragment.
     */
    public static HomeFragment newInstance(ContentJson contentJson) {
        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();
        args.putSerializable("content_json", contentJson);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Binds the annotated viewPager field; the returned Unbinder is released in onDestroy.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Expects the fragment to have been built through newInstance; without arguments,
        // getArguments returns null and this line throws.
        contentJson = (ContentJson) getArguments().getSerializable("content_json");

        initImageSlider(view);
        // Evaluating isLocationPermissionGranted already shows the permission dialog when fine
        // location is denied. Because of short-circuiting, background access is checked only in
        // that case, and if it is also missing the limited-functionality notice is shown on top.
        if (!isLocationPermissionGranted() && !isBackgroundLocationPermissionGranted()) {
            if(!isBackgroundLocationPermissionGranted()) {
                showLimitedFunctionalityDialog("App wakeup functionality requires location permission. Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location ->  Experience -> Select 'Allow all the time'");
            } else {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    showLocationPermissionDialog();
                }
            }
        }
    }


    private boolean havePermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Compares the check result with 0, the value of PERMISSION_GRANTED. A denied result also
     * starts showLocationPermissionDialog, so callers get a prompt as a side effect of the query.
     */
    public boolean isLocationPermissionGranted() {
        int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == 0) {
            Log.v(TAG,"Permission is granted");
            return true;
        } else {
            Log.v(TAG,"Permission is revoked");
            showLocationPermissionDialog();
            return false;
        }
    }

    /**
     * Background location is a separate permission only from Android Q (API 29); on older versions
     * this returns true, since fine access covers it.
     */
    private boolean isBackgroundLocationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                                                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a fresh builder and dialog on each call and overwrites both fields, so only the
     * latest dialog can be hidden.
     */
    private void showLimitedFunctionalityDialog(String message) {
        limitedFeatureBuilder = new AlertDialog.Builder(getActivity());
        limitedFeatureBuilder.setTitle("Location is required for Mist Experience");
        limitedFeatureBuilder.setMessage(message);
        limitedFeatureBuilder.setPositiveButton(android.R.string.ok, null);
        limitedFeatureBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }

        });
        limitedFeatureDialog = limitedFeatureBuilder.create();
        limitedFeatureDialog.show();
    }

    /**
     * Does nothing if no limited-functionality dialog has been created yet.
     */
    private void hideLimitedFunctionalityDialog() {
        if(limitedFeatureDialog != null) {
            limitedFeatureDialog.dismiss();
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it, so the user must pick one of the
     * buttons. The positive button opens the system location source settings; Cancel shows a
     * second warning dialog.
     */
    private void showLocationSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Location is disabled in your device. Location services is required for App to run.")
                .setCancelable(false)
                .setPositiveButton("Please go to the Settings page to enable Location",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("App will not run properly with out location services.");
                        builder.setMessage("Please go to the Settings page to enable Location");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }

                        });
                        builder.show();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Picks the permissions to request by platform version: on Q and later it requests fine and
     * background location together, so the result array has two entries; earlier versions request
     * fine location only and get one entry.
     */
    private void showLocationPermissionDialog() {
        String [] locationAccessPermissionStrings = {};
        boolean shouldProvideRationale = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            locationAccessPermissionStrings = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            locationAccessPermissionStrings = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        }

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {


            // With a rationale due, Q and earlier show the notice and make the request when it is
            // dismissed. Versions above Q instead open this app's details page in system settings,
            // where background access is chosen by the user.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Location is required for Mist Experience");
                builder.setMessage("App wakeup functionality requires location permission. Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location ->  Experience -> Select 'Allow all the time'");
                builder.setPositiveButton(android.R.string.ok, null);
                // Copies the array into a local that is never reassigned, so the anonymous
                // listener below can capture it.
                String[] finalLocationAccessPermissionStrings = locationAccessPermissionStrings;
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on any dismissal, by the OK button or by back, so the request
                        // always follows the notice.
                        requestPermissions(finalLocationAccessPermissionStrings, PERMISSION_REQUEST_FINE_LOCATION);

                    }

                });
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Location is required for Mist Experience");
                builder.setMessage("App wakeup functionality requires location permission. Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location ->  Experience -> Select 'Allow all the time'");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.cancel();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    }

                });
                builder.show();
            }
        } else {
            // Without a rationale, the request is made at once with no explanatory dialog.
            requestPermissions(locationAccessPermissionStrings, PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Decoding example: on Q and later a result of {GRANTED, DENIED} sets
     * onlyForegroundLocationGranted, while {GRANTED, GRANTED} sets allLocationGranted. A one-entry
     * result counts as full access when granted. Any other shape, including an empty array or a
     * denied first entry, falls to the final denied branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                      int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {

            boolean onlyForegroundLocationGranted = false;
            boolean allLocationGranted = false;
            if(grantResults.length == 2) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        allLocationGranted = true;
                    } else if(grantResults[1] == PackageManager.PERMISSION_DENIED) {
                        onlyForegroundLocationGranted = true;
                    }
                }
            } else if(grantResults.length == 1) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allLocationGranted = true;
                }
            }
            if(allLocationGranted) {
                // Full access makes the limited-functionality notice unnecessary, so any notice
                // still showing is dismissed.
                hideLimitedFunctionalityDialog();
                // Permission alone is not enough; when Utils reports device location services off,
                // the user is sent to the settings prompt.
                if(Utils.isLocationServiceEnabled(getActivity())) {
                    //Do nothing
                } else {
                    showLocationSettingsDialog();
                }
            } else if (onlyForegroundLocationGranted){
                Log.d(TAG, "Location permission only while using.");
                // Foreground-only access still needs the "Allow all the time" notice, but location
                // services are checked as in the full-access case.
                showLimitedFunctionalityDialog("App wakeup functionality requires location permission. Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location ->  Experience -> Select 'Allow all the time'");
                if(Utils.isLocationServiceEnabled(getActivity())) {
                    //Do nothing
                } else {
                    showLocationSettingsDialog();
                }
            } else {
                Log.d(TAG, "Location permission request denied.");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Location is required for Mist Experience");
                builder.setMessage("Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location ->  Experience -> Select 'Allow all the time'");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                });
                builder.show();
            }
        }
    }

    /**
     * Sets up the pager, its circle indicator and the auto-slide timer. The indicator radius
     * scales with screen density; for example, density 2.0 gives 3 * 2.0 = 6 pixels.
     */
    private void initImageSlider(View view) {

        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        final float density = getResources().getDisplayMetrics().density;

        //Set circle indicator radius
        indicator.setRadius(3 * density);

        if (contentJson != null) {
            imageList = getImageList();
            // The adapter receives the URL array, which may be null when the chosen menu entry has
            // no content.
            viewPager.setAdapter(new HomePagerAdapter(getActivity(), imageList));
            indicator.setViewPager(viewPager);

            NUM_PAGES = 0;
            // Calls getImageList again rather than using imageList; a null result leaves NUM_PAGES
            // at 0.
            if(getImageList() != null) {
                NUM_PAGES = getImageList().length;
            }
        }

        if(viewPager != null) {
            // The timer starts even when contentJson is null and no adapter was set.
            slideViewPager();
        }

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageSelected(int position) {
                // Records the selected page in currentPage, so the slide task reads it on its next
                // tick.
                currentPage = position;

            }

            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });
    }

    /**
     * Returns the content URLs of the last menu whose id equals "HomeViewController", falling back
     * to index 0 when none matches. If getContent returns null, the caught NullPointerException
     * leads to a null return. A null element inside contents instead returns the array with the
     * remaining slots still null, because the array is assigned before the loop.
     */
    private String[] getImageList() {

        Menu[] menus = contentJson.getMenu();
        int homeViewIndex = 0;
        for(int i=0; i<menus.length; i++) {
            if(menus[i].getId().equals("HomeViewController")) {
                homeViewIndex = i;
            }
        }
        String[] HomeViewImageList = null;
        try {
            Content[] contents = menus[homeViewIndex].getContent();
            HomeViewImageList = new String[contents.length];
            for (int i = 0; i < contents.length; i++) {
                HomeViewImageList[i] = contents[i].getUrl();
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
        return HomeViewImageList;
    }

    /**
     * The Handler is created on the calling thread, the main thread when called from
     * initImageSlider. The Timer runs on its own thread and posts Update to that Handler, so the
     * ViewPager is only touched on the UI thread.
     */
    public void slideViewPager(){

        /*After setting the adapter use the timer */
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps the index. For example, with NUM_PAGES 3 the ticks show pages 0, 1 and 2,
                // and the next tick finds currentPage equal to 3 and starts again at 0.
                if (currentPage == NUM_PAGES) {
                    currentPage = 0;
                }
                if(viewPager != null) {
                    // Post-increment shows the current index and then moves currentPage on to the
                    // next page for the following tick.
                    viewPager.setCurrentItem(currentPage++, true);
                }
            }
        };

        // Cancels any earlier timer so that repeated calls never leave two tasks advancing the
        // pager.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(); // This will create a new Thread
        timer.schedule(new TimerTask() { // task to be scheduled

            @Override
            public void run() {
                handler.post(Update);
            }
        }, DELAY_MS, PERIOD_MS);

    }

    @Override
    public void onDestroy() {
        // Releases the ButterKnife bindings made in onCreateView.
        unbinder.unbind();

        if(timer != null) {
            // Stops the timer thread so it no longer posts page changes after the fragment is
            // destroyed.
            timer.cancel();
        }
        super.onDestroy();
    }
}
