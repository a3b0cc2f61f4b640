/*
 * Shows a settings screen where each row's click is routed through onClick. Some rows open other
 * screens in frame_content with a back-stack entry, and some launch browser or share intents built
 * from the stored Facebook username. Four rows open single-choice dialogs that read the current
 * value from SettingsManager and write the chosen one back. onCreate loads the manager,
 * preferences and username through the Activity saved in onAttach, and onActivityCreated and the
 * dialogs depend on that order. The auto-update-location dialog also enables or disables the
 * schedule row, whose first state onActivityCreated sets from the stored flag.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.selderia.playlist.LoginAcitivity;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.R;
import com.selderia.playlist.providers.LogoutTask;
import com.selderia.playlist.utils.SettingsManager;
import com.selderia.playlist.utils.Statics;

/**
 * Registers itself as the single click listener for every settings row, so onClick tells the rows
 * apart by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private SettingsManager mSettingsManager;
    View logout_fb;
    /**
     * Host activity captured in onAttach; it is the context for SettingsManager, the preferences
     * and every dialog builder, and onActivityCreated casts it to MainActivity.
     */
    private Activity mContext;
    private SharedPreferences prefs;

    /**
     * Read once in onCreate under the FB_USERNAME key, so a name saved later only appears after
     * the fragment is created again.
     */
    String username;

    /**
     * Kept as a field so the auto-update dialog can toggle its enabled state without looking the
     * view up again.
     */
    private View mBtnAutoUpdateLocationSchedule;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Saved here because onCreate runs after onAttach and needs a context before getView()
        // exists.
        mContext = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings manager and prefs must exist before onActivityCreated, which reads
        // isAutoUpdateLocation from the manager.
        mSettingsManager = SettingsManager.getInstance(mContext);
        prefs = Statics.getMusicMapPrefs(mContext);
        username = prefs.getString("FB_USERNAME", "");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_settings, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are wired here and not in onCreateView, because getView() returns the inflated
        // layout only after onCreateView has returned.
        getView().findViewById(R.id.setting_my_data).setOnClickListener(this);
        getView().findViewById(R.id.setting_my_user_like_data).setOnClickListener(this);
        getView().findViewById(R.id.setting_around_me_radius).setOnClickListener(this);
        getView().findViewById(R.id.setting_auto_update_location).setOnClickListener(this);
        getView().findViewById(R.id.setting_notification).setOnClickListener(this);
        getView().findViewById(R.id.setting_about).setOnClickListener(this);
        getView().findViewById(R.id.openmylink).setOnClickListener(this);
        getView().findViewById(R.id.btnShare).setOnClickListener(this);


        TextView tvOpenMyLink = (TextView) getView().findViewById(R.id.openmylink);
        getView().findViewById(R.id.logout_fb).setOnClickListener(this);

        // The link text uses the same base path and username as the share and open-link actions in
        // onClick.
        tvOpenMyLink.setText("http://music-site.example/web/"+username);

        getView().findViewById(R.id.openlink).setOnClickListener(this);

        mBtnAutoUpdateLocationSchedule = getView().findViewById(
                R.id.setting_update_location_sequent);
        mBtnAutoUpdateLocationSchedule.setOnClickListener(this);
        // The schedule row starts enabled only when auto-update-location is stored as on, matching
        // what the auto-update dialog sets later.
        if (mSettingsManager.isAutoUpdateLocation()) {
            mBtnAutoUpdateLocationSchedule.setEnabled(true);
        } else {
            mBtnAutoUpdateLocationSchedule.setEnabled(false);
        }
        ((MainActivity) mContext).setNavTitle("Settings");
    }

    @Override
    public void onDestroyView() {
        // Detaches the root view from its parent container before the base class tears the view
        // down.
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnShare:
                // Sends the profile link as plain text through a system chooser titled "Share".
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://music-site.example/web/"+username);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
                break;
            case R.id.openmylink:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://music-site.example/web/"+username));
                startActivity(browserIntent);
                break;
            case R.id.setting_my_data:
                // Replacing frame_content and adding to the back stack lets Back return to this
                // settings screen; the other detail and about rows do the same.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_content, new PlaylistStatsFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.setting_my_user_like_data:
                FragmentTransaction likeDataTransaction = getFragmentManager().beginTransaction();
                likeDataTransaction.replace(R.id.frame_content, new UserLikeDataFragment());
                likeDataTransaction.addToBackStack(null);
                likeDataTransaction.commit();
                break;
            case R.id.setting_around_me_radius:
                onSettingArroundMeRadius();
                break;

            case R.id.setting_auto_update_location:
                onSettingAutoUpdateLocation();
                break;

            case R.id.setting_update_location_sequent:
                onSettingAutoUpdateLocationSchedule();
                break;

            case R.id.setting_notification:
                onSettingNotification();
                break;

            case R.id.logout_fb:
                // Logout runs in this order: start the server task with the current user id, close
                // the Facebook session and clear its token, finish this activity, then open the
                // login activity with LOGOUT set to true.
                LogoutTask task = new LogoutTask(getActivity());
                task.execute(Statics.curUserFbId);

                // The session is closed only when one is active and not already closed.
                Session session = Session.getActiveSession();
                if (session != null && !session.isClosed()) {
                    session.closeAndClearTokenInformation();
                }

                getActivity().finish();
                Intent i;
                i = new Intent(getActivity(), LoginAcitivity.class);
                i.putExtra("LOGOUT", true);
                startActivity(i);
                break;
            case R.id.openlink:
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://music-site.example"));
                startActivity(browser);
                break;
            case R.id.setting_about:
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_content, new AboutFragment())
                        .addToBackStack(null).commit();
                break;

            default:
                break;
        }
    }

    /**
     * Index 0 of setting_on_off means on and any other index means off, and the current flag
     * preselects the matching item. The dialog closes after each pick, so a single tap applies the
     * choice.
     */
    private void onSettingNotification() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setSingleChoiceItems(R.array.setting_on_off,
                (mSettingsManager.isShowNotification()) ? 0 : 1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case 0:
                                mSettingsManager.setShowNotification(true);
                                break;

                            default:
                                mSettingsManager.setShowNotification(false);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Maps the stored radius to a dialog index: 50→0, 100→1, 250→2, 500→3, and any other value,
     * such as 1000 or 75, →4. The indices must line up with the entries of
     * setting_arround_me_distances.
     */
    private void onSettingArroundMeRadius() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        int item = 0;
        switch (mSettingsManager.getAroundMeRadius()) {
            case 50:
                item = 0;
                break;
            case 100:
                item = 1;
                break;
            case 250:
                item = 2;
                break;
            case 500:
                item = 3;
                break;
            default:
                item = 4;
                break;
        }
        builder.setSingleChoiceItems(R.array.setting_arround_me_distances, item,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Reverse mapping. Picking index 4, or any index above 3, stores 1000, so
                        // a stored 75 shows as item 4 and becomes 1000 if that item is picked
                        // again.
                        switch (which) {
                            case 0:
                                mSettingsManager
                                        .setAroundMeRadius(50);
                                break;
                            case 1:
                                mSettingsManager
                                        .setAroundMeRadius(100);
                                break;
                            case 2:
                                mSettingsManager
                                        .setAroundMeRadius(250);
                                break;
                            case 3:
                                mSettingsManager
                                        .setAroundMeRadius(500);
                                break;
                            default:
                                mSettingsManager
                                        .setAroundMeRadius(1000);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Each choice updates both the stored flag and the schedule row's enabled state before the
     * dialog closes, so the row stays in step with the setting.
     */
    private void onSettingAutoUpdateLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setSingleChoiceItems(R.array.setting_on_off,
                (mSettingsManager.isAutoUpdateLocation()) ? 0 : 1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case 0:
                                mSettingsManager.setAutoUpdateLocation(true);
                                mBtnAutoUpdateLocationSchedule.setEnabled(true);
                                break;

                            default:
                                mBtnAutoUpdateLocationSchedule.setEnabled(false);
                                mSettingsManager.setAutoUpdateLocation(false);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Preselects by exact match of the stored schedule: 7200000→1, 21600000→2, 43200000→3. Any
     * other value, including 3600000, falls to item 0.
     */
    private void onSettingAutoUpdateLocationSchedule() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        int item = 0;
        long time = mSettingsManager.getAutoLocationSchedule();
        if (time == 7200000L) {
            item = 1;
        } else if (time == 21600000L) {
            item = 2;
        } else if (time == 43200000L) {
            item = 3;
        }
        builder.setSingleChoiceItems(R.array.setting_update_schedule_array,
                item, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Index 0 and any unlisted index store 3600000. For example, a stored
                        // 21600000 preselects item 2, and picking item 0 replaces it with 3600000.
                        switch (which) {
                            case 1:
                                mSettingsManager
                                        .setAutoLocationSchedule(7200000L);
                                break;
                            case 2:
                                mSettingsManager
                                        .setAutoLocationSchedule(21600000L);
                                break;
                            case 3:
                                mSettingsManager
                                        .setAutoLocationSchedule(43200000L);
                                break;
                            default:
                                mSettingsManager
                                        .setAutoLocationSchedule(3600000L);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
