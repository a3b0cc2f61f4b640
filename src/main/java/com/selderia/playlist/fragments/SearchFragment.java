/*
 * Search screen for finding users, opened in one of three modes chosen by an integer "type". Type
 * 2 shows only this layout's own search box; type 0 also shows the host activity's search box and
 * lists search results; any other value also shows the invite buttons and lists a FriendAdapter
 * from the host. Pressing search, done or enter in the inner box runs searchFunction, which starts
 * a SearchUserTask over the shared users list and switches between loading, empty and result
 * views. Tapping a result opens UserDetailsFragment, first fetching the user's artists when they
 * have none. Any running tasks are cancelled in onDestroy.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.FriendAdapter;
import com.selderia.playlist.adapters.UserAdapter;
import com.selderia.playlist.providers.GetUserArtistListTask;
import com.selderia.playlist.providers.SearchUserTask;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    /**
     * Also passed to UserAdapter as its third argument.
     */
    private final String TAG = "SearchFragment";

    private View loadingLayout;
    private View resultLayout;
    private ListView list;
    /**
     * At most one is kept: a new tap cancels the previous fetch before starting its own.
     */
    private GetUserArtistListTask getUserArtistListTask;
    private SearchUserTask searchUserTask;
    private Activity mContext;
    private UserAdapter uAdapter;
    /**
     * The same list object backs uAdapter and is handed to SearchUserTask, and onSuccess reads its
     * size after the task has run.
     */
    private ArrayList<User> users;

    /**
     * Comes from the host MainActivity, not from this fragment's layout; only its visibility is
     * changed here.
     */
    private EditText edt_search;
    private EditText edt_search1;
    /**
     * Defaults to 0, the plain user search mode, when no value was set.
     */
    private int type;
    private View group_button_invite;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
        // Read again from the arguments so a fragment recreated without newInstance still gets its
        // mode; without arguments the field keeps its current value.
        if (getArguments() != null)
            type = getArguments().getInt("type");
    }

    public static SearchFragment newInstance(int type) {
        SearchFragment fragment = new SearchFragment();
        fragment.type = type;
        // Kept in the arguments too, which a fragment recreated by the system gets back.
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.activity_search, container, false);

        if (mContext != null) {
            // The host must be a MainActivity, or this cast throws ClassCastException.
            MainActivity parent = (MainActivity) mContext;
            edt_search = parent.getEdtSearch();
            loadingLayout = v.findViewById(R.id.loadingLayout);
            resultLayout = v.findViewById(R.id.resultLayout);
            group_button_invite = v.findViewById(R.id.group_button_invite);
            list = (ListView) v.findViewById(R.id.list_you_follow);
            edt_search1 = (EditText) v.findViewById(R.id.edt_search1);

            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            edt_search1.requestFocus();

            // SHOW_IMPLICIT asks for the keyboard for the inner box right after it takes focus.
            mgr.showSoftInput(edt_search1, InputMethodManager.SHOW_IMPLICIT);
            // A new empty list is made on each view creation, so earlier results are not shown
            // again.
            users = new ArrayList<User>();
            uAdapter = new UserAdapter(mContext, users, TAG);
            list.setAdapter(uAdapter);
            if (type == 2) {
                edt_search1.setVisibility(View.VISIBLE);
                edt_search.setVisibility(View.GONE);
            } else {
                edt_search1.setVisibility(View.VISIBLE);
                edt_search.setVisibility(View.VISIBLE);
                if (type == 0) {
                    // Same adapter as already set above; type 0 keeps the search results list.
                    list.setAdapter(uAdapter);
                } else {
                    group_button_invite.setVisibility(View.VISIBLE);
                    // Rows of this adapter are ignored by the item click listener below, which
                    // only acts on uAdapter.
                    list.setAdapter(new FriendAdapter(parent));
                }
            }
            edt_search1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    boolean handled = false;
                    // The event is null for plain IME actions; only ACTION_DOWN counts for the
                    // enter key, so one key press runs a single search instead of one on down and
                    // one on up.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
                            .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        searchFunction();
                        handled = true;
                    }
                    return handled;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int pos, long id) {
                    // Only the search results open a profile; a Facebook friend's row has none.
                    if (parent.getAdapter() != uAdapter)
                        return;
                    // Positions match users because uAdapter is built on that same list.
                    User user = users.get(pos);
                    if (user.getArtists() == null || user.getArtists().size() < 1) {
                        // Cancelling an AsyncTask keeps its onPostExecute from running, so only
                        // the latest tap opens a profile.
                        if (getUserArtistListTask != null)
                            getUserArtistListTask.cancel(true);

                        getUserArtistListTask = new GetUserArtistListTask(
                                getActivity(), user.getFbid(), user.getID()
                                + "", true, false) {

                            @Override
                            protected void onPostExecute(User result) {
                                super.onPostExecute(result);
                                // The inner search box is cleared whether the fetch worked or not.
                                edt_search1.setText("");

                                if (result != null) {
                                    // The fetched artists and genres are merged into the stored
                                    // user, so a later tap on the same row skips the fetch.
                                    users.get(pos).compareArtists(result);
                                    users.get(pos).compareGenres(result);
                                    User user = users.get(pos);
                                    transaction(user);
                                } else {
                                    Toast.makeText(getActivity(), "Something went wrong, Try again Later..", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        // From Honeycomb on, execute() runs tasks one after another on a single
                        // serial executor; the thread pool lets this fetch run alongside a search.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            getUserArtistListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            getUserArtistListTask.execute();
                    } else {
                        transaction(user);
                    }

                }

                // Does nothing when the user is null or the fragment has no fragment manager, as
                // after it has been detached; commitAllowingStateLoss lets a late async result
                // still commit after the activity saved its state.
                public void transaction(User user) {
                    if (user != null && getFragmentManager() != null) {
                        UserDetailsFragment fragment = new UserDetailsFragment();
                        fragment.setUser(user);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frame_content, fragment, "UserDetailFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            });
        }

        return v;
    }

    private void searchFunction() {
        // Without a network the search is not started and the views stay as they are.
        if (!Statics.isNetworkConnected(mContext)) {
            Statics.showToast(mContext, "Network unavaiable!");
        } else {
            String keyWord = edt_search1.getText().toString().trim();
            // The keyword is trimmed first, so a box holding only spaces counts as empty.
            if (keyWord.length() == 0) {
                Statics.showToast(mContext, "Please type some key word!");
            } else {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        edt_search1.getWindowToken(), 0);

                // A previous search still running is cancelled so its result cannot overwrite the
                // new one.
                if (searchUserTask != null)
                    searchUserTask.cancel(true);

                searchUserTask = new SearchUserTask(mContext, keyWord, users) {
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // During the search only the loading view is shown; the list and the
                        // empty-result view are hidden.
                        loadingLayout.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.GONE);
                    };

                    public void onSuccess() {
                        loadingLayout.setVisibility(View.GONE);
                        // No results shows the empty-result view; otherwise the adapter is told
                        // its shared list changed and the list is shown again.
                        if (users.size() == 0) {
                            resultLayout.setVisibility(View.VISIBLE);
                        } else {
                            uAdapter.notifyDataSetChanged();
                            list.setVisibility(View.VISIBLE);
                        }
                    };
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    searchUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    searchUserTask.execute();

            }
        }
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled so their callbacks do not touch this fragment's views after it
        // is destroyed.
        if (searchUserTask != null)
            searchUserTask.cancel(true);

        if (getUserArtistListTask != null)
            getUserArtistListTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The cast assumes the root view still has a ViewGroup parent when it is taken out of it.
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        super.onDestroyView();
    }
}
