/*
 * Shows a searchable list of destinations. The fragment gets the list and a listener from
 * newInstance or, after the system recreates it, from its arguments and its parent fragment in
 * onAttach. Both must be set before onCreateView, because initViews passes them to the adapter.
 * Each edit to the search field runs updateResult, which filters the adapter and, half a second
 * later on the main thread, shows either the list or the no-match label. The done button reports
 * to the listener.
 */
package com.dranotia.mstwayfindingkit.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.adapter.DestinationsAdapter;
import com.dranotia.mstwayfindingkit.model.DestinationsDisplayModel;

import java.util.ArrayList;
import java.util.List;

public class DestinationsFragment extends Fragment implements View.OnClickListener, TextWatcher {
    public static final String TAG = "DestinationsFragment";

    /**
     * Set by newInstance or restored from the arguments in onAttach, and read only when the
     * adapter is built in initViews.
     */
    private List<DestinationsDisplayModel> mDestinations;
    private DestinationsFragmentInteractor mListener;

    private RecyclerView mRecyclerView;
    private TextView mNoMatchFoundTV;
    private ImageView mSearchClose;
    private EditText mDestinationET;
    /**
     * Main-looper handler that posts the delayed check of the filter result.
     */
    private Handler mainThreadHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_destinations, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        TextView doneBtn = view.findViewById(R.id.done);
        mNoMatchFoundTV = view.findViewById(R.id.no_match_found);
        mSearchClose = view.findViewById(R.id.search_close);
        // The clear icon starts hidden; onTextChanged shows it once the field has text.
        mSearchClose.setVisibility(View.GONE);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps the list and listener as they are now, which works because onAttach
        // runs before onCreateView.
        DestinationsAdapter adapter = new DestinationsAdapter(mDestinations, mListener);
        mRecyclerView.setAdapter(adapter);

        mDestinationET = view.findViewById(R.id.destination_search);
        doneBtn.setOnClickListener(this);
        mDestinationET.addTextChangedListener(this);
        setupListeners();

        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds and returns a separate fragment instead of changing this one, so callers must use the
     * returned instance.
     */
    public DestinationsFragment newInstance(List<DestinationsDisplayModel> displayList,
                                            DestinationsFragmentInteractor listener) {
        DestinationsFragment fragment = new DestinationsFragment();
        fragment.mDestinations = displayList;
        fragment.mListener = listener;
        // The list also goes into the arguments, which a fragment recreated by the system keeps.
        Bundle args = new Bundle();
        // Copying into an ArrayList gives the bundle a Serializable list whatever list type the
        // caller passed.
        args.putSerializable("destinations", new ArrayList<>(displayList));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment recreated by the system takes its list from the arguments, and the host
        // fragment that opened it as its listener.
        if (mDestinations == null && getArguments() != null) {
            mDestinations = (List<DestinationsDisplayModel>) getArguments().getSerializable("destinations");
        }
        // Only a parent fragment is taken as listener; otherwise it stays null, and onClick then
        // does nothing.
        if (mListener == null && getParentFragment() instanceof DestinationsFragmentInteractor) {
            mListener = (DestinationsFragmentInteractor) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        // Dropping the listener on detach keeps clicks from reaching a host that is gone.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mListener = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Only the done button is registered with this listener.
        if (view.getId() == R.id.done) {
            if (mListener != null) {
                mListener.onDoneClick();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The icon uses the raw length, but the query is trimmed: typing only spaces shows the
        // icon and filters with "".
        if (s.length() > 0) {
            mSearchClose.setVisibility(View.VISIBLE);
        } else {
            mSearchClose.setVisibility(View.GONE);
        }
        updateResult(s.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public interface DestinationsFragmentInteractor {
        void onDoneClick();

        void onDestinationClick(DestinationsDisplayModel model);
    }

    private void updateResult(String str) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            ((DestinationsAdapter)mRecyclerView.getAdapter()).getFilter().filter(str);
            // Filtering runs asynchronously, so check the result count after a short delay
            if (mainThreadHandler != null) {
                // Each keystroke posts its own check and earlier ones are not removed, so typing
                // "ab" runs two checks about 500 ms after each key, and the last one reflects the
                // final count.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty filter result hides the list and shows the no-match label
                        // instead.
                        if (mRecyclerView.getAdapter().getItemCount() < 1) {
                            mNoMatchFoundTV.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mNoMatchFoundTV.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                },500);
            } else {
                // Creates the handler if it is missing, then posts the same delayed check.
                mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecyclerView.getAdapter().getItemCount() < 1) {
                            mNoMatchFoundTV.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mNoMatchFoundTV.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                },500);
            }
        }
    }

    private void setupListeners() {
        mSearchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text already fires onTextChanged, which hides the icon and filters
                // with ""; the next call runs that filter and check once more.
                mDestinationET.setText("");
                updateResult("");
            }
        });
    }
}
