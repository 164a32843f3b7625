/*
 * Builds and drives the permission-request dialog. updateUi stores the group name, message, button
 * labels and requested permissions, then showDialog turns them into a titled alert with a custom
 * content view and up to nine buttons. updateDescription computes the title, message and
 * permission list into a labels map, and updateAll renders that map both on first creation and on
 * later in-place updates through updateDialog. Button clicks, D-pad keys on the focus-driven
 * display and back presses become result codes sent to the ResultListener, together with the
 * storage switch states and the precise/approximate location choice. Those states survive
 * recreation through saveInstanceState and loadInstanceState.
 */
package com.android.packageinstaller.permission.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AppOpsManagerCompat;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.permission.PermissionManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.packageinstaller.R;
import com.android.packageinstaller.permission.model.AppPermissionGroup;
import com.android.packageinstaller.permission.model.Permission;
import com.android.packageinstaller.permission.utils.CommonUtils;
import com.android.packageinstaller.permission.utils.PermissionDescUtils;
import com.zenralix.security.service.LocationFeature;
import com.zenralix.security.service.PermissionConfiguration;
import com.zenralix.security.utility.AnalyticsHelper;
import com.zenralix.security.utility.AnalyticsUtil;
import com.zenralix.security.utility.PackageUtil;
import com.zenralix.security.utility.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.internal.widget.NestedScrollViewExpandContainer;
import miuix.slidingwidget.widget.SlidingButton;
import miuix.transition.AlertDialogAnimator;
import miuix.transition.MiuixTransition;
import miuix.transition.TransitionListenerAdapter;
import miuix.visual.check.BorderLayout;
import miuix.visual.check.VisualCheckBox;
import miuix.visual.check.VisualCheckGroup;
import miuix.visual.check.VisualCheckedTextView;

/**
 * Acts as its own click, focus and key listener for the dialog buttons. setButtons registers it on
 * each button and sets the button's view id to its dialog button index, so the handlers can switch
 * on v.getId().
 */
public class GrantPermissionsDefaultViewHandler
        implements GrantPermissionsViewHandler, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener  {

    private static final String TAG = "GrantPermissionsDefaultViewHandler";
    /**
     * The dialog's parentPanel view, found after show(). It roots the AlertDialogAnimator that
     * animates in-place updates.
     */
    ViewGroup mDialogRootView;

    /**
     * The application context, used for resources, system services and strings. The activity
     * itself is used for inflation, the dialog builder and window metrics.
     */
    private final Context mContext;
    private final Activity mActivity;

    /**
     * Initial states that updateGroup applies to the two storage switches. Both default to true
     * and are overwritten by loadInstanceState.
     */
    private boolean mGalleryButtonChecked = true;
    private boolean mSocialityButtonChecked = true;

    /**
     * Set only by updateGroup when the storage switches are shown. onClick and saveInstanceState
     * treat null as a switch that is not shown.
     */
    private SlidingButton mGallerySwitch;
    private SlidingButton mSocialitySwitch;

    private static final long SWITCH_TIME_MILLIS = 75;   //switch动画的时间

    private static final long ANIMATION_DURATION_MILLIS = 200;  //淡入淡出动画的时间

    /**
     * Keys into the labels map built by updateDescription, not display text. They name the title,
     * the message body and the slash-separated permission list.
     */
    private String mPermissionGroupTitle = "mPermissionGroupTitle";
    private String permissionDesc = "permissionDesc";
    private String mPermissionList = "mPermissionList";
    /**
     * Analytics event name chosen by updateDescription and setPermissionGroupDesc, and reported
     * with every button click.
     */
    private String positiveEvent;

    /**
     * Bundle keys for the values written in saveInstanceState and read back in loadInstanceState.
     */
    private static final String ARG_DIALOG_GALLERY_BUTTON_CHECKED = "ARG_DIALOG_GALLERY_BUTTON_CHECKED";
    private static final String ARG_DIALOG_SOCIALITY_BUTTON_CHECKED = "ARG_DIALOG_SOCIALITY_BUTTON_CHECKED";
    private static final String ARG_DIALOG_LOCATION_SELECTED_STATE = "ARG_DIALOG_LOCATION_SELECTED_STATE";

    private ResultListener mResultListener;

    private AlertDialog mDialog;

    private String mGroupName;

    private CharSequence mGroupMessage;

    /**
     * Labels indexed by dialog button index 0 to 8. A null entry hides that button in
     * updateButtons.
     */
    private CharSequence[] mButtonLabels;

    /**
     * A private copy of the requested permission names, taken in updateUi so that later changes to
     * the caller's list do not alter the dialog.
     */
    private List mPermissions;

    private int mCallingUid;

    /**
     * Null until updateUi runs. showDialog returns without doing anything while it is null.
     */
    private AppPermissionGroup mPermissionGroup;

    private String mCallingPackageName;

    /**
     * Created once, on the first show, and used to animate content changes when the dialog is
     * updated in place.
     */
    private AlertDialogAnimator mAlertDialogAnimator;
    private TransitionListenerAdapter mTransitionListener;
    /**
     * Maps a permission name to its app-supplied description. addPermissionDesc fills it and
     * updateDescription reads it.
     */
    private HashMap mPermissionWithDesc;
    /**
     * True selects precise location and false selects approximate. It starts from the app's
     * current blur state and changes when the user uses the location selector.
     */
    private boolean mLocationSelectedState;

    private boolean mShowLocationDialog;

    /**
     * Button backgrounds captured in setButtons on the focus-driven display and swapped in
     * onFocusChange. They are taken from buttons 2 and 1 respectively.
     */
    private Drawable unselectedBackground;

    private Drawable selectedBackground;
    /**
     * True when the activity's display has the name compared in the constructor. It enables focus
     * and key navigation on the dialog buttons.
     */
    private boolean displayScreen;
    /**
     * The landscape preference the dialog was last built or updated with. updateDialog resizes the
     * icon only when this value changes.
     */
    private boolean mSplit;
    private boolean isTinyScreen = false;

    /**
     * The inflated content view. It is reused across in-place updates and dropped when showDialog
     * recreates the dialog.
     */
    private View mDialogContentView;

    public static final float ALPHA_LIGHT = 0.1f;

    public static final float ALPHA_DARK = 1.0f;

    public static final int DURATION_NORM = 300;

    /**
     * Resolves the calling package to get its uid and the initial location choice. If the package
     * is not found it returns early, leaving the uid at 0, mLocationSelectedState false and no
     * content view; showDialog then inflates a content view on demand.
     */
    public GrantPermissionsDefaultViewHandler(Activity activity, String callingPackageName) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mPermissionWithDesc = new HashMap();
        mCallingPackageName = callingPackageName;

        PackageInfo packageInfo;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mCallingPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        mCallingUid = packageInfo.applicationInfo.uid;
        // Precise location is preselected unless the app is currently in the blurred location
        // state.
        mLocationSelectedState = !LocationFeature
                .isBlurLocationState((AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE), packageInfo);
        mDialogContentView = createView();
        // getDisplay can return null; displayScreen then stays false and no focus navigation is
        // set up.
        if (activity.getDisplay() != null) {
            displayScreen =  TextUtils.equals("com.miui.carlink", activity.getDisplay().getName());
        }
    }

    /**
     * Overrides the uid resolved in the constructor. updateButtons uses this uid to pick the user
     * for the background-location check.
     */
    public void setUid(int uid) {
        mCallingUid = uid;
    }

    @Override
    public GrantPermissionsDefaultViewHandler setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
        return this;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // A switch that was never shown is saved as unchecked.
        outState.putBoolean(ARG_DIALOG_GALLERY_BUTTON_CHECKED, mGallerySwitch != null &&  mGallerySwitch.isChecked());
        outState.putBoolean(ARG_DIALOG_SOCIALITY_BUTTON_CHECKED, mSocialitySwitch != null &&  mSocialitySwitch.isChecked());
        outState.putBoolean(ARG_DIALOG_LOCATION_SELECTED_STATE, mLocationSelectedState);
    }

    @Override
    public void loadInstanceState(Bundle savedInstanceState) {
        // Only the fields are updated here. The values reach the views on the next updateAll, so
        // this must run before showDialog for them to take effect.
        mGalleryButtonChecked = savedInstanceState.getBoolean(ARG_DIALOG_GALLERY_BUTTON_CHECKED);
        mSocialityButtonChecked = savedInstanceState.getBoolean(ARG_DIALOG_SOCIALITY_BUTTON_CHECKED);
        mLocationSelectedState = savedInstanceState.getBoolean(ARG_DIALOG_LOCATION_SELECTED_STATE);
    }

    @Override
    public void updateUi(String groupName, CharSequence groupMessage,
                         CharSequence[] buttonLabels, List permissions, AppPermissionGroup permissionGroup) {
        mGroupName = groupName;
        mGroupMessage = groupMessage;
        mButtonLabels = buttonLabels;
        mPermissions = new ArrayList(permissions);
        mPermissionGroup = permissionGroup;
        // Builds or refreshes the dialog right away. Passing false reuses an existing dialog and
        // updates it in place.
        showDialog(false);
    }

    /**
     * The guard skips the call when the activity is already finishing or destroyed.
     */
    static void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    @Override
    public void showDialog(boolean recreate) {
        // Nothing can be shown before updateUi has supplied a permission group.
        if (mPermissionGroup == null) {
            return;
        }
        isTinyScreen = CommonUtils.isTinyScreen(mContext);
        boolean visibleBlurLocationSettings = visibleBlurLocationSettings();
        // Large screens (tablet or the fold's inner screen) prefer landscape only when the
        // location precision selector is shown. Other devices prefer it whenever the current
        // orientation is landscape. Example: a phone in portrait gives false whatever the location
        // settings are.
        boolean tryPreferLandscape = (Build.IS_TABLET || CommonUtils.isFoldInternalScreen(mActivity))
                        && visibleBlurLocationSettings
                 || !(Build.IS_TABLET || CommonUtils.isFoldInternalScreen(mActivity)) 
                        && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mShowLocationDialog = visibleBlurLocationSettings && (Build.IS_TABLET || CommonUtils.isFoldInternalScreen(mActivity));
        // Recreating tears the old dialog down without animation. Its dismiss listener is cleared
        // first, so that listener does not run for this internal teardown, and the content view is
        // dropped so a fresh one is inflated.
        if (recreate && mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.hide();
            mDialog.dismissWithoutAnimation();
            mDialogContentView = null;
            mDialog = null;
        }

        // Labels are computed before either branch, so new and reused dialogs show the same text.
        HashMap labels = updateDescription();

        if (mDialog == null) {
            mSplit = tryPreferLandscape;

            if (mDialogContentView == null) {
                mDialogContentView = createView();
            }

            MyOnDismissListener onDismissListener = new MyOnDismissListener(mActivity);
            // The default height is replaced by the larger max height in split-screen mode. No
            // height is applied at all on the lite build or on tiny screens.
            int nonImmersiveDialogHeight = mContext.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_permissions_dialog_default_height);
            // Immersive mode is off, and the enter animation and haptic feedback are on. The title
            // comes from the labels map and is null when no permissions were set.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Dialog_Alert_Permission)
                    .setPreferLandscape(tryPreferLandscape)
                    .setTitle((CharSequence) labels.get(mPermissionGroupTitle))
                    .setIcon(getIcon())
                    .setView(mDialogContentView)
                    .setEnableEnterAnim(true)
                    .setEnableDialogImmersive(false)
                    .setOnDismissListener(onDismissListener)
                    .setHapticFeedbackEnabled(true);
            if (!Build.IS_MIUI_LITE_VERSION && !isTinyScreen) {
                nonImmersiveDialogHeight = CommonUtils.isInSplitScreenWindowingMode() ?
                        mContext.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_permissions_dialog_max_height) :
                        nonImmersiveDialogHeight;
                builder.setNonImmersiveDialogHeight(nonImmersiveDialogHeight);
            }
            // The message is optional; a null description leaves the builder without one.
            if (labels.get(permissionDesc) != null) {
                builder.setMessage((CharSequence) labels.get(permissionDesc));
            }
            updateAll(this.mDialogContentView, labels);
            // Content views are filled before show(). If the activity began finishing in the
            // meantime, no dialog is shown and mDialog stays null.
            if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                return;
            }

            // Location requests that include background location get only six buttons. Buttons 6
            // to 8 are not added, which is why setButtons is called for them only in the other
            // branch and why updateButtons checks getButton(6) for null.
            if (Manifest.permission_group.LOCATION.equals(this.mGroupName) && mPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                mDialog = builder
                        .addButton(null, null, 2)
                        .addButton(null, null, 3)
                        .addButton(null, null, 4)
                        .addButton(null, null, 5)
                        .addPositiveButton(null, null, 1)
                        .addButton(null, null, 0)
                        .setEnableDialogImmersive(false)
                        .show();
            } else {
                // All nine buttons are added, with 5 and 1 as positive buttons.
                mDialog = builder
                        .addButton(null, null, 2)
                        .addButton(null, null, 3)
                        .addButton(null, null, 4)
                        .addButton(null, null, 0)
                        .addPositiveButton(null, null, 5)
                        .addPositiveButton(null, null, 1)
                        .addButton(null, null, 8)
                        .addButton(null, null, 7)
                        .addButton(null, null, 6)
                        .setEnableDialogImmersive(false)
                        .show();

                // Buttons 6 to 8 exist only in this branch, so they are wired here.
                setButtons(8);
                setButtons(6);
                setButtons(7);
            }

            // Looked up only after show(), because the window's views exist only from then on.
            mDialogRootView = (ViewGroup) mDialog.getWindow().findViewById(miuix.appcompat.R.id.parentPanel);

            mAlertDialogAnimator = new AlertDialogAnimator(mDialogRootView, (ViewGroup) mDialogRootView.findViewById(miuix.appcompat.R.id.customPanel));
            mAlertDialogAnimator.prepareTransition();
            // An empty adapter kept in a field, so removeTransitionListener can detach the same
            // instance later.
            mTransitionListener = new TransitionListenerAdapter() {
            };
            mAlertDialogAnimator.addTransitionListener(mTransitionListener);

            // Each call installs this handler and assigns the index as the view id that onClick
            // switches on.
            setButtons(2);
            setButtons(3);
            setButtons(4);
            setButtons(0);
            setButtons(5);
            setButtons(1);

            // The icon view may be absent; setIconSize checks for null.
            ImageView icon = mDialog.findViewById(android.R.id.icon);
            setIconSize(icon);

            // The message text is centered whenever the dialog has a message view.
            TextView messageView = (TextView) mDialog.findViewById(miuix.appcompat.R.id.message);
            if (null != messageView) {
                messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            // Runs after setButtons, so visibility, labels and default focus apply to buttons that
            // are already wired.
            updateButtons();
        } else {
            // On the lite build the update runs immediately. Otherwise it runs inside the
            // animator's traced transition, so the content change is animated.
            if (Build.IS_MIUI_LITE_VERSION) {
                updateDialog(tryPreferLandscape, labels);
            } else {
                boolean isTryPreferLandscape = tryPreferLandscape;
                mAlertDialogAnimator.traceChangeToTransition(()->updateDialog(isTryPreferLandscape, labels));
            }
        }
    }

    /**
     * Refreshes an existing dialog in place with new labels, icon, message and buttons instead of
     * building a new one. It is called directly or from inside an animator transition.
     */
    private void updateDialog(boolean tryPreferLandscape, HashMap labels) {
        mDialog.setPreferLandscape(tryPreferLandscape);
        // replaceView is given the current content view, and updateAll at the end refills it.
        mDialog.replaceView(mDialogContentView, false);
        ImageView icon = mDialog.findViewById(android.R.id.icon);
        // Icon size is reapplied only when the landscape preference changes, and mSplit then
        // records the new value.
        if (mSplit != tryPreferLandscape) {
            setIconSize(icon);
            mSplit = tryPreferLandscape;
        }
        // The icon is refreshed because the group, and with it the icon, can differ from the one
        // already shown.
        if (icon != null) {
            icon.setImageResource(getIcon());
        }
        mDialog.setTitle((CharSequence) labels.get(mPermissionGroupTitle));
        TextView messageView = (TextView) mDialog.findViewById(miuix.appcompat.R.id.message);
        // With no description, the message view is hidden, so a message from an earlier request is
        // not left visible.
        if (labels.get(permissionDesc) != null) {
            mDialog.setMessage((CharSequence) labels.get(permissionDesc));
            if (null != messageView) {
                messageView.setVisibility(View.VISIBLE);
            }
        } else if (null != messageView) {
            messageView.setVisibility(View.GONE);
        }
        updateButtons();
        updateAll(mDialogContentView, labels);
    }

    /**
     * Installs this handler on one dialog button and sets the button's view id to its index. The
     * button must have been added to the dialog.
     */
    private void setButtons(int id) {
        this.mDialog.getButton(id).setOnClickListener(this);
        this.mDialog.getButton(id).setId(id);
        // On the focus-driven display every button becomes focusable and key-driven. Both
        // backgrounds are captured again on each call from buttons 2 and 1, so both of those
        // buttons must exist.
        if (displayScreen) {
            this.mDialog.getButton(id).setOnFocusChangeListener(GrantPermissionsDefaultViewHandler.this);
            this.mDialog.getButton(id).setFocusable(true);
            this.mDialog.getButton(id).setFocusedByDefault(true);
            this.mDialog.getButton(id).setOnKeyListener(GrantPermissionsDefaultViewHandler.this);
            this.unselectedBackground = this.mDialog.getButton(2).getBackground();
            this.selectedBackground = this.mDialog.getButton(1).getBackground();
        }
    }

    /**
     * On tiny screens the icon is hidden entirely. Otherwise width and height are set to one
     * square dimension, using a separate dimension on the focus-driven display.
     */
    private void setIconSize(ImageView icon) {
        if (null != icon) {
            if (isTinyScreen) {
                icon.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams lp = icon.getLayoutParams();
                lp.width = lp.height = mContext.getResources().getDimensionPixelSize(displayScreen ? R.dimen.miuix_appcompat_permission__dialog_carlink_icon_size : R.dimen.miuix_appcompat_permissions_dialog_span_default_icon_size);
            }
        }
    }

    /**
     * When a dialog is showing, it is dismissed through a fresh dismiss listener. With no visible
     * dialog, the activity is finished directly.
     */
    public void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setOnDismissListener(new MyOnDismissListener(mActivity));
            mDialog.dismiss();
        } else {
            finishActivity(mActivity);
        }
    }

    /**
     * Fills the three dynamic areas of the content view. It must be given the view that is
     * currently set in the dialog.
     */
    private void updateAll(View view, HashMap labels) {
        permissionListGroup(view, labels);
        updateGroup(view);
        updateLocationPrecisionSetting(view);
    }

    /**
     * Inflated with a null parent; the dialog builder or replaceView attaches it. The cast
     * requires the layout's root to be a ScrollView.
     */
    @Override
    public View createView() {
        return (ScrollView) LayoutInflater.from(mActivity).inflate(com.android.packageinstaller.R.layout.grant_cancel, null);
    }

    /**
     * The permission list row is shown only when updateDescription produced a list, which happens
     * only for multi-permission phone, contacts and call-log requests.
     */
    private void permissionListGroup(View view, HashMap labels) {
        View groupList = view.findViewById(com.android.packageinstaller.R.id.group_list);
        if (labels.get(mPermissionList) != null) {
            groupList.setVisibility(View.VISIBLE);
            TextView permissionListView = view.findViewById(com.android.packageinstaller.R.id.permission_list);
            permissionListView.setText((CharSequence) labels.get(mPermissionList));
        } else {
            groupList.setVisibility(View.GONE);
        }
    }

    /**
     * Groups missing from the shared icon map fall back to the default icon.
     */
    private int getIcon() {
        if (PermissionDescUtils.mGroupIconMap.containsKey(this.mGroupName)) {
            return (Integer) PermissionDescUtils.mGroupIconMap.get(this.mGroupName);
        }
        return R.drawable.default_permission_icon;
    }

    /**
     * Builds the labels map for the current request. Phone, contacts and call-log groups walk
     * every permission, skipping those with no model entry or no configured bean, and deduplicate
     * by bean id. Other groups mostly stop after the first permission. Also sets positiveEvent.
     * Returns an empty map when no permissions were set.
     */
    private HashMap updateDescription() {
        List permissionList;
        int allPermissionTypeCount;
        int realTypeCount;
        HashMap labels = new HashMap();
        List list = mPermissions;
        if (list == null) {
            return labels;
        } else {
            permissionList = new ArrayList();
            allPermissionTypeCount = 0;
            realTypeCount = 0;
            for(String permission: (List<String>)mPermissions) {
                // The group test is repeated for each permission, although it depends only on
                // mGroupName.
                if (Manifest.permission_group.PHONE.equals(mGroupName) || Manifest.permission_group.CONTACTS.equals(mGroupName) || Manifest.permission_group.CALL_LOG.equals(mGroupName)) {
                    Permission androidPermission = mPermissionGroup.getPermission(permission);
                    if (androidPermission == null) {
                        continue;
                    }
                    com.zenralix.security.bean.Permission permissionBean = PermissionConfiguration.opToPermission(androidPermission.getMiuiOp());
                    // Several permissions can map to the same bean, and only the first one seen
                    // adds to the list and the type count. Example: two permissions sharing bean
                    // id X add X's description once.
                    if (permissionBean == null || permissionList.contains(permissionBean.getId())) {
                        continue;
                    }
                    // This counts raw permissions, not distinct beans, so two permissions sharing
                    // one bean still take the multi path.
                    if (mPermissions.size() > 1) {
                        labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionGroupDesc(mContext, mGroupName, mGroupMessage.toString()));
                        // Passing null here never sets a message; it only sets a single-* event,
                        // which the final multi-permission block overwrites.
                        setPermissionGroupDesc(labels, null);
                        realTypeCount++;
                        // Descriptions of distinct types are joined with newlines: descriptions A
                        // then B give A, a newline, then B. Each described type increments
                        // allPermissionTypeCount.
                        if (mPermissionWithDesc.containsKey(permission) && !TextUtils.isEmpty((CharSequence) mPermissionWithDesc.get(permission))) {
                            if (labels.get(permissionDesc) != null) {
                                labels.put(permissionDesc, labels.get(permissionDesc) + "\n" + mPermissionWithDesc.get(permission));
                            } else {
                                labels.put(permissionDesc, mPermissionWithDesc.get(permission));
                            }
                            allPermissionTypeCount++;
                        } else if (android.Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission) && !TextUtils.isEmpty((CharSequence) mPermissionWithDesc.get(android.Manifest.permission.ANSWER_PHONE_CALLS))) {
                            labels.put(permissionDesc, mPermissionWithDesc.get(android.Manifest.permission.ANSWER_PHONE_CALLS));
                            allPermissionTypeCount++;
                        } else if (android.Manifest.permission.ANSWER_PHONE_CALLS.equals(permission) && !TextUtils.isEmpty((CharSequence) mPermissionWithDesc.get(android.Manifest.permission.PROCESS_OUTGOING_CALLS))) {
                            labels.put(permissionDesc, mPermissionWithDesc.get(android.Manifest.permission.PROCESS_OUTGOING_CALLS));
                            allPermissionTypeCount++;
                        }
                        // Entries are joined with a slash. Example: bean descriptions Calls then
                        // Contacts give Calls after the first type and Calls/Contacts after the
                        // second.
                        boolean groupListTextEmpty = TextUtils.isEmpty((CharSequence) labels.get(mPermissionList));
                        Object listText = labels.get(mPermissionList);
                        labels.put(mPermissionList, (groupListTextEmpty ? "" : (labels.get(mPermissionList)) + "/") + mContext.getString(permissionBean.getDescriptionResId()));
                        // For the two call permissions, the bean's list entry is replaced by the
                        // permission's own description. The prefix was read before the line above
                        // appended, so this rewrites the entry rather than adding a second one.
                        if ((android.Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission) || android.Manifest.permission.ANSWER_PHONE_CALLS.equals(permission))) {
                            labels.put(mPermissionList, (groupListTextEmpty ? "" : listText + "/") + PermissionDescUtils.getStringPermissionDesc(mContext, permission, mGroupMessage.toString()));
                        }
                        permissionList.add(permissionBean.getId());
                    } else {
                        // For a single permission, the title and description come from that
                        // permission alone.
                        labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionDesc(mContext, permission, mGroupMessage.toString()));
                        setPermissionGroupDesc(labels, permission);
                    }
                } else {
                    // op 87 ignored: only partial storage access
                    if (Manifest.permission_group.STORAGE.equals(mGroupName)
                            && AppOpsManagerCompat.checkOpNoThrow((AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE), 87,
                            mPermissionGroup.getApp().applicationInfo.uid, mCallingPackageName) == AppOpsManager.MODE_IGNORED) {
                        // The title uses the partial-storage prefix, and the loop stops here so
                        // later permissions cannot overwrite it.
                        labels.put(mPermissionGroupTitle, mContext.getResources().getString(R.string.permission_storage_partial_prefix, mGroupMessage.toString()));
                        setPermissionGroupDesc(labels, permission);
                        break;
                    }
                    // Every group except visual media, and visual media for apps targeting below
                    // TIRAMISU, takes this path and uses only the first permission, because of the
                    // break below.
                    if (!Manifest.permission_group.READ_MEDIA_VISUAL.equals(mGroupName)
                            || mPermissionGroup.getApp().applicationInfo.targetSdkVersion < android.os.Build.VERSION_CODES.TIRAMISU) {
                        // In system blur mode a location-precision sentence is used as the title,
                        // and the per-permission rules below are skipped.
                        if (mPermissionGroup.systemBlurMode()) {
                            int resId;
                            if (mPermissionGroup.systemCoarseModeRequestFine()) {
                                // 模糊定位->精确定位
                                resId = R.string.permission_location_app_fine;
                            } else if (mPermissionGroup.systemRequestCoarseOnly()) {
                                resId = R.string.permission_location_partial_app_requires;
                            } else { // 模糊定位->模糊定位
                                resId = R.string.permission_location_access_only_access;
                            }
                            labels.put(mPermissionGroupTitle, mContext.getResources().getString(resId, mGroupMessage));
                        } else if (PermissionDescUtils.showDescWithGroup(mGroupName)) {
                            labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionGroupDesc(mContext, mGroupName, mGroupMessage.toString()));
                        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && mPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionDesc(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, mGroupMessage.toString()));
                        } else if (Manifest.permission.READ_CALENDAR.equals(permission) && mPermissions.contains(Manifest.permission.WRITE_CALENDAR)) {
                            labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionDesc(mContext, Manifest.permission.WRITE_CALENDAR, mGroupMessage.toString()));
                        } else if ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) && mPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionDesc(mContext,
                                android.Manifest.permission.ACCESS_FINE_LOCATION, mGroupMessage.toString()));
                        } else {
                            labels.put(mPermissionGroupTitle, PermissionDescUtils.getStringPermissionDesc(mContext, permission, mGroupMessage.toString()));
                        }
                        setPermissionGroupDesc(labels, permission);
                        break;
                    }
                    // Visual media for apps targeting TIRAMISU or later. Partial wording applies
                    // when the user-selected permission is granted and every other permission in
                    // the group is not. The loop continues and recomputes the same title for each
                    // permission.
                    Permission userSelected = mPermissionGroup.getPermission(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                    boolean partialType = mPermissionGroup.getPermissions()
                            .stream()
                            .allMatch(p->android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED.equals(p.getName()) || !p.isGrantedIncludingAppOp())
                            && userSelected.isGrantedIncludingAppOp();
                    String tip = partialType ?
                          String.format(mContext.getString(R.string.grant_permissions_media_visual_partial_message), mGroupMessage.toString()) :
                          String.format(mContext.getString(R.string.grant_permissions_media_visual_message), mGroupMessage.toString());
                    labels.put(mPermissionGroupTitle, tip);
                    setPermissionGroupDesc(labels, permission);
                }
            }
            // Sets the final analytics event for multi-permission requests in these groups,
            // replacing the single-* value set inside the loop. Example: 3 counted types with 2
            // described gives multi_part_desc. Equal counts give multi_all_desc, and no described
            // type gives multi_no_desc.
            if (Manifest.permission_group.PHONE.equals(mGroupName) || Manifest.permission_group.CONTACTS.equals(mGroupName) || Manifest.permission_group.CALL_LOG.equals(mGroupName))
                if (mPermissions.size() > 1) {
                    if (realTypeCount == allPermissionTypeCount) {
                        positiveEvent = "multi_all_desc";
                    } else if (allPermissionTypeCount > 0) {
                        positiveEvent = "multi_part_desc";
                    } else {
                        positiveEvent = "multi_no_desc";
                    }
                }
        }
        return labels;
    }

    /**
     * Sets the message only when a non-empty description was registered for the permission;
     * otherwise any existing message entry is left as it is. In both cases positiveEvent records
     * whether a description was present.
     */
    private void setPermissionGroupDesc(HashMap labels, String permission) {
        if (mPermissionWithDesc.containsKey(permission) && !TextUtils.isEmpty((CharSequence) mPermissionWithDesc.get(permission))) {
            labels.put(permissionDesc, mPermissionWithDesc.get(permission));
            positiveEvent = "single_with_desc";
        } else {
            positiveEvent = "single_without_desc";
        }
    }

    /**
     * Shows the two storage switches only for the storage group of an app targeting below R that
     * PackageUtil does not report as adapted. Every other request hides both rows.
     */
    private void updateGroup(View rootView) {
        View view = rootView.findViewById(R.id.gallery);
        RelativeLayout cameraView = rootView.findViewById(R.id.sociality);
        if (!Manifest.permission_group.STORAGE.equals(mGroupName) || mPermissionGroup.getApp().applicationInfo.targetSdkVersion >= android.os.Build.VERSION_CODES.R
                || PackageUtil.isAdaptedRequiredPermissionsForAll(mContext, mPermissionGroup.getApp())) {
            view.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.VISIBLE);
        TextView galleryTextView = view.findViewById(com.android.packageinstaller.R.id.checkbox_text);
        TextView cameraTextView = cameraView.findViewById(com.android.packageinstaller.R.id.checkbox_text);
        galleryTextView.setText(com.android.packageinstaller.R.string.grant_file_manage_access_description);
        cameraTextView.setText(R.string.grant_storage_sociality_description);
        // Switch references are refreshed on each call, because recreation inflates a new content
        // view.
        mGallerySwitch = view.findViewById(android.R.id.checkbox);
        mSocialitySwitch = cameraView.findViewById(android.R.id.checkbox);
        // Restored or default states are applied before the listeners are attached.
        mGallerySwitch.setChecked(mGalleryButtonChecked);
        mSocialitySwitch.setChecked(mSocialityButtonChecked);
        mGallerySwitch.setVisibility(View.VISIBLE);
        // Each user toggle is reported with the calling package and the new on or off state.
        mGallerySwitch.setOnPerformCheckedChangeListener((buttonView, isChecked) -> {
            Map<String,String> properties = new HashMap<>();
            properties.put("pkgName",mCallingPackageName);
            properties.put("action",isChecked ? "open" : "close");
            AnalyticsHelper.OneTrackManager.track("file_dialog_gallery_checkbox", properties);
        });
        mSocialitySwitch.setOnPerformCheckedChangeListener((buttonView, isChecked) -> {
            Map<String,String> properties = new HashMap<>();
            properties.put("pkgName",mCallingPackageName);
            properties.put("action",isChecked ? "open" : "close");
            AnalyticsHelper.OneTrackManager.track("file_dialog_sociality_checkbox", properties);
        });
        // When PackageUtil.isRealPackageOnRecord is true for the app, the sociality option stays
        // visible but is disabled, text included.
        boolean enable = !PackageUtil.isRealPackageOnRecord(mPermissionGroup.getApp());
        cameraTextView.setEnabled(enable);
        mSocialitySwitch.setEnabled(enable);
    }

    /**
     * Shows each dialog button whose label slot is non-null and sets its text, then adjusts labels
     * for location cases. Expects mButtonLabels to hold entries for indices 0 to 8 whenever
     * buttons 6 to 8 exist.
     */
    private void updateButtons() {
        if (this.mButtonLabels[2] == null) {
            this.mDialog.getButton(2).setVisibility(View.GONE);
        } else {
            this.mDialog.getButton(2).setVisibility(View.VISIBLE);
            this.mDialog.getButton(2).setText(this.mButtonLabels[2]);
            // When approximate location is held and fine location is requested, button 2's label
            // is replaced with the exact-location text.
            if (this.mPermissionGroup.systemCoarseModeRequestFine()) {
                this.mDialog.getButton(2).setText(R.string.grant_dialog_button_exact_location);
            }
        }
        if (this.mButtonLabels[3] != null) {
            this.mDialog.getButton(3).setVisibility(View.VISIBLE);
            this.mDialog.getButton(3).setText(this.mButtonLabels[3]);
            // When button 3 is shown, button 2 is hidden for groups with a background mode, unless
            // button 2's label is the deny-and-don't-ask-again string.
            if (this.mPermissionGroup != null && this.mPermissionGroup.hasPermissionWithBackgroundMode()
                    && !this.mActivity.getString(R.string.grant_dialog_button_deny_and_dont_ask_again).equals(mButtonLabels[2])) {
                this.mDialog.getButton(2).setVisibility(View.GONE);
            }
            if (this.mPermissionGroup != null && this.mPermissionGroup.systemCoarseModeRequestFine()) {
                this.mDialog.getButton(3).setText(R.string.grant_dialog_button_exact_location_one_time);
            }
        } else {
            this.mDialog.getButton(3).setVisibility(View.GONE);
        }
        if (this.mButtonLabels[4] == null) {
            this.mDialog.getButton(4).setVisibility(View.GONE);
        } else {
            this.mDialog.getButton(4).setVisibility(View.VISIBLE);
            this.mDialog.getButton(4).setText(this.mButtonLabels[4]);
        }
        // Buttons 0 and 1 are also hidden in the one-time coarse-to-fine location case.
        if (this.mButtonLabels[0] == null || this.mPermissionGroup.systemOneTimeCoarseRequestFine()) {
            this.mDialog.getButton(0).setVisibility(View.GONE);
        } else {
            this.mDialog.getButton(0).setVisibility(View.VISIBLE);
            this.mDialog.getButton(0).setText(this.mButtonLabels[0]);
        }
        if (this.mButtonLabels[5] == null) {
            this.mDialog.getButton(5).setVisibility(View.GONE);
        } else {
            this.mDialog.getButton(5).setVisibility(View.VISIBLE);
            this.mDialog.getButton(5).setText(this.mButtonLabels[5]);
        }
        if (this.mButtonLabels[1] == null || this.mPermissionGroup.systemOneTimeCoarseRequestFine()) {
            this.mDialog.getButton(1).setVisibility(View.GONE);
        } else {
            this.mDialog.getButton(1).setVisibility(View.VISIBLE);
            this.mDialog.getButton(1).setText(this.mButtonLabels[1]);
            // For location, if background location is already granted to the caller for the user
            // of mCallingUid, button 1 shows the plain allow text instead.
            PermissionManager permissionManager = mContext.getSystemService(PermissionManager.class);
            if (Manifest.permission_group.LOCATION.equals(mPermissionGroup.getName())
                    && permissionManager.checkPackageNamePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, mCallingPackageName, mContext.getDeviceId(), UserUtil.getUserId(mCallingUid)) == PackageManager.PERMISSION_GRANTED) {
                this.mDialog.getButton(1).setText(R.string.grant_dialog_button_allow);
            }
        }
        // Buttons 6 to 8 exist only in the nine-button layout, so this null check skips them in
        // the layout for location with background.
        if (mDialog.getButton(6) != null) {
            if (this.mButtonLabels[6] == null) {
                this.mDialog.getButton(6).setVisibility(View.GONE);
            } else {
                this.mDialog.getButton(6).setVisibility(View.VISIBLE);
                this.mDialog.getButton(6).setText(this.mButtonLabels[6]);
            }
            if (this.mButtonLabels[7] == null) {
                this.mDialog.getButton(7).setVisibility(View.GONE);
            } else {
                this.mDialog.getButton(7).setVisibility(View.VISIBLE);
                this.mDialog.getButton(7).setText(this.mButtonLabels[7]);
            }
            if (this.mButtonLabels[8] == null) {
                this.mDialog.getButton(8).setVisibility(View.GONE);
            } else {
                this.mDialog.getButton(8).setVisibility(View.VISIBLE);
                this.mDialog.getButton(8).setText(this.mButtonLabels[8]);
            }
        }
        // On the focus-driven display, default focus goes to the first labelled button in the
        // order 1, 0, 6, 2, 3. If none of these has a label, focus is left unchanged.
        if (displayScreen) {
            if (this.mButtonLabels[1] != null) {
                this.mDialog.getButton(1).setFocusableInTouchMode(true);
                this.mDialog.getButton(1).requestFocus();
            } else if (this.mButtonLabels[0] != null) {
                this.mDialog.getButton(0).setFocusableInTouchMode(true);
                this.mDialog.getButton(0).requestFocus();
            } else if (this.mButtonLabels[6] != null) {
                this.mDialog.getButton(6).setFocusableInTouchMode(true);
                this.mDialog.getButton(6).requestFocus();
            } else if (this.mButtonLabels[2] != null) {
                this.mDialog.getButton(2).setFocusableInTouchMode(true);
                this.mDialog.getButton(2).requestFocus();
            } else if (this.mButtonLabels[3] != null) {
                this.mDialog.getButton(3).setFocusableInTouchMode(true);
                this.mDialog.getButton(3).requestFocus();
            }
        }
    }

    /**
     * Maps the clicked button index to the result code sent to the listener: 0 and 6 give 0, 1
     * gives 1, 2 gives 2, 3 and 5 give 3, 4 gives 4, 7 gives 5 and 8 gives 6. Only codes 0 and 1
     * carry the real switch states; the rest send true for both. Without a listener nothing
     * happens.
     */
    @Override
    public void onClick(View v) {
        if (mResultListener == null) {
            return;
        }

        // A switch that is not present counts as checked, so requests without the storage options
        // send true.
        final boolean checkGallerySelection;
        if (mGallerySwitch != null) {
            checkGallerySelection = mGallerySwitch.isChecked();
        } else {
            checkGallerySelection = true;
        }

        final boolean checkSocialitySelection;
        if (mSocialitySwitch != null) {
            checkSocialitySelection = mSocialitySwitch.isChecked();
        } else {
            checkSocialitySelection = true;
        }

        // Accessibility focus is cleared from the clicked button before the result is handled.
        v.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        switch (v.getId()) {
            case 0:
            case 6: {
                // The click flag passed for analytics is 1 for buttons 0, 1, 4, 6 and 7, and 0 for
                // buttons 2, 3, 5 and 8.
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 1);
                mResultListener.onPermissionGrantResult(this.mGroupName, 0,
                        checkGallerySelection, checkSocialitySelection, mLocationSelectedState);
            }
            break;

            case 1: {
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 1);
                mResultListener.onPermissionGrantResult(this.mGroupName, 1,
                        checkGallerySelection, checkSocialitySelection, mLocationSelectedState);
            }
            break;

            case 2: {
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 0);
                mResultListener.onPermissionGrantResult(this.mGroupName, 2,
                        true, true, mLocationSelectedState);
            }
            break;

            case 3:
            case 5: {
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 0);
                mResultListener.onPermissionGrantResult(this.mGroupName, 3,
                        true, true, mLocationSelectedState);
            } break;

            case 4: {
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 1);
                mResultListener.onPermissionGrantResult(this.mGroupName, 4,
                        true, true, mLocationSelectedState);
            }
            break;

            case 7: {
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 1);
                mResultListener.onPermissionGrantResult(this.mGroupName, 5, true, true,
                        mLocationSelectedState);
            } break;

            case 8: {
                AnalyticsUtil.uploadPositiveClick(positiveEvent, 0);
                mResultListener.onPermissionGrantResult(this.mGroupName, 6,
                        true, true, mLocationSelectedState);
            }
        }
    }

    /**
     * Highlights the focused button with the background captured from button 1 and restores button
     * 2's background when focus leaves. Does nothing until setButtons has captured both
     * backgrounds, which happens only on the focus-driven display.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (this.mDialog == null || this.unselectedBackground == null || this.selectedBackground == null) {
            return;
        }
        if (hasFocus) {
            // Touch-mode focusability follows focus, so only the focused button keeps it.
            v.setFocusableInTouchMode(true);
            v.setBackground(this.selectedBackground);
            // v.getId() is the button index set in setButtons, so getButton returns the same view.
            this.mDialog.getButton(v.getId()).setTextColor(mContext.getColor(R.color.alert_dialog_button_text_color));
        } else {
            v.setFocusableInTouchMode(false);
            v.setBackground(this.unselectedBackground);
            this.mDialog.getButton(v.getId()).setTextColor(mContext.getColor(R.color.getGrantPermissionsDefaultViewHandlerAllowButton_textColor_normal));
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.d(TAG, "keyCode: " + keyCode + ",KeyEvent: " + event);
        // Left tries leftward first and falls back to upward when nothing, or only a scroll
        // container, lies to the left. A move that would still land on a scroll container is
        // swallowed, so focus stays on the buttons.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            View viewCurrent = mDialog.getCurrentFocus();
            View viewNext = FocusFinder.getInstance().findNextFocus((ViewGroup) mDialog.getWindow().getDecorView(), viewCurrent, View.FOCUS_LEFT);
            if (viewNext == null || viewNext instanceof ScrollView
                  || viewNext instanceof NestedScrollViewExpandContainer) {
                viewNext = FocusFinder.getInstance().findNextFocus((ViewGroup) mDialog.getWindow().getDecorView(), viewCurrent, View.FOCUS_UP);
            }
            if (viewNext instanceof ScrollView
                    || viewNext instanceof NestedScrollViewExpandContainer) {
                return true;
            } else if (viewNext != null) {
                viewNext.requestFocus();
                return true;
            }
        }
        // Right falls back to downward when nothing lies to the right. Scroll containers are not
        // filtered here.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            View viewCurrent = mDialog.getCurrentFocus();
            View viewNext = FocusFinder.getInstance().findNextFocus((ViewGroup) mDialog.getWindow().getDecorView(), viewCurrent, View.FOCUS_RIGHT);
            if (viewNext == null) {
                viewNext = FocusFinder.getInstance().findNextFocus((ViewGroup) mDialog.getWindow().getDecorView(), viewCurrent, View.FOCUS_DOWN);
            }
            if (viewNext != null) {
                viewNext.requestFocus();
                return true;
            }
        }
        // Up is swallowed only when it would land on a scroll container; otherwise the method
        // returns false and default handling runs.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            View viewCurrent = mDialog.getCurrentFocus();
            View viewNext = FocusFinder.getInstance().findNextFocus((ViewGroup) mDialog.getWindow().getDecorView(), viewCurrent, View.FOCUS_UP);
            if (viewNext instanceof ScrollView
                    || viewNext instanceof NestedScrollViewExpandContainer) {
                return true;
            }
        }
        // Center acts on key release and clicks the view, which routes through onClick.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
            v.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Back is reported as result code -1 with both switches true. Without a listener, the activity
     * is finished directly.
     */
    @Override
    public void onBackPressed() {
        if (mResultListener != null) {
            mResultListener.onPermissionGrantResult(this.mGroupName, -1, true, true, mLocationSelectedState);
        } else {
            mActivity.finish();
        }
    }

    /**
     * Stores an app-supplied description for a permission, replacing any earlier one. Empty or
     * whitespace-only descriptions are dropped, except that POST_NOTIFICATIONS gets the built-in
     * notification text when its description is null or empty.
     */
    @Override
    public void addPermissionDesc(String permission, String desc) {

        if (TextUtils.isEmpty(permission)) {
            return;
        }

        if (android.Manifest.permission.POST_NOTIFICATIONS.equals(permission) &&
                TextUtils.isEmpty(desc)) {
            mPermissionWithDesc.put(permission, mActivity.getResources().getString(R.string.permission_desc_notification_access));
        } else if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(desc.trim())) {
            return;
        } else {
            mPermissionWithDesc.put(permission, desc);
        }
    }

    /**
     * Returns null for an empty name or a permission with no registered description.
     */
    @Override
    public String getPermissionDesc(String permission) {
        return TextUtils.isEmpty(permission) ? null : (String) mPermissionWithDesc.get(permission);
    }

    /**
     * True for the two location types under which the precision selector is shown. Shared by
     * showDialog and updateLocationPrecisionSetting.
     */
    private boolean visibleBlurLocationSettings() {
          return mPermissionGroup.getLocationType() == LocationFeature.LocationType.USE_SYSTEM_CURRENT_NORMAL ||
                  mPermissionGroup.getLocationType() == LocationFeature.LocationType.USE_MIUI_BLUR;
    }

    /**
     * Shows one of two location precision selectors, or neither. Both write the choice into
     * mLocationSelectedState, which onClick and onBackPressed pass on and saveInstanceState keeps.
     */
    private void updateLocationPrecisionSetting(View rootView) {
        View preseTipsLayout = rootView.findViewById(com.android.packageinstaller.R.id.location_precise_tips);
        View preciseSelectLayout = rootView.findViewById(com.android.packageinstaller.R.id.location_precise_select);

        if (this.visibleBlurLocationSettings()) {

            // The lite build uses two tappable rows, the first for approximate and the second for
            // precise, and draws the selection through setSelected.
            if (Build.IS_MIUI_LITE_VERSION) {
                preciseSelectLayout.setVisibility(View.VISIBLE);
                preseTipsLayout.setVisibility(View.GONE);
                View preciseLayout = preciseSelectLayout.findViewById(com.android.packageinstaller.R.id.location_fuzzy);
                TextView preciseText = preciseLayout.findViewById(com.android.packageinstaller.R.id.location_select_text);
                preciseText.setText(2131755154);
                View preciseLayout2 = preciseSelectLayout.findViewById(com.android.packageinstaller.R.id.location_precise);
                TextView preciseText2 = preciseLayout2.findViewById(com.android.packageinstaller.R.id.location_select_text);
                preciseText2.setText(com.android.packageinstaller.R.string.permission_location_access_precise_access);
                // The initial highlight reflects the stored choice. Each row's click then sets the
                // state and flips both highlights.
                if (mLocationSelectedState) {
                    setSelected(preciseLayout2,true);
                    setSelected(preciseLayout,false);
                } else {
                    setSelected(preciseLayout,true);
                    setSelected(preciseLayout2,false);
                }
                preciseLayout.setOnClickListener(v ->{
                    mLocationSelectedState = false;
                    setSelected(preciseLayout,true);
                    setSelected(preciseLayout2,false);
                });
                preciseLayout2.setOnClickListener(v ->{
                    mLocationSelectedState = true;
                    setSelected(preciseLayout2,true);
                    setSelected(preciseLayout,false);
                });
            } else {
                // Other builds use a visual check group with one option per precision.
                preciseSelectLayout.setVisibility(View.GONE);
                preseTipsLayout.setVisibility(View.VISIBLE);
                VisualCheckGroup radioGroup = preseTipsLayout.findViewById(R.id.location_check_group);
                VisualCheckBox radioButton1 = radioGroup.findViewById(R.id.location_fuzzy_radio);
                VisualCheckBox radioButton2 = radioGroup.findViewById(R.id.location_precise_radio);
                // On the fold's outer screen in portrait, both option cards are sized from the
                // window width. Example: a 784 px wide window gives 784*160/392 = 320 px wide and
                // 784*132/392 = 264 px tall.
                if (CommonUtils.isFoldExternalScreen(mActivity)
                        && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    BorderLayout firstLayout = radioGroup.findViewById(R.id.first_layout);
                    BorderLayout secondLayout = radioGroup.findViewById(R.id.second_layout);
                    WindowMetrics metrics = mActivity.getWindowManager().getCurrentWindowMetrics();
                    Rect windowBounds = metrics.getBounds();
                    LinearLayout.LayoutParams set = new LinearLayout.LayoutParams(windowBounds.width() * 160 / 392,
                            windowBounds.width() * 132 / 392);
                    set.gravity = Gravity.CENTER;
                    firstLayout.setLayoutParams(set);
                    secondLayout.setLayoutParams(set);
                }
                // Tiny screens use fixed dimensions instead. This runs after the fold sizing, so
                // it takes precedence when both apply.
                if (isTinyScreen) {
                    BorderLayout firstLayout = radioGroup.findViewById(R.id.first_layout);
                    BorderLayout secondLayout = radioGroup.findViewById(R.id.second_layout);
                    VisualCheckedTextView firstText = radioGroup.findViewById(R.id.name_fuzzy_radio);
                    VisualCheckedTextView secondText = radioGroup.findViewById(R.id.name_precise_radio);
                    LinearLayout.LayoutParams set = new LinearLayout.LayoutParams((int)mContext.getResources().getDimension(R.dimen.miuix_appcompat_permissions_location_border_layout_width_tinyscreen),
                            (int)mContext.getResources().getDimension(R.dimen.miuix_appcompat_permissions_location_border_layout_height));
                    firstLayout.setLayoutParams(set);
                    secondLayout.setLayoutParams(set);
                    LinearLayout.LayoutParams setText = new LinearLayout.LayoutParams((int)mContext.getResources().getDimension(R.dimen.miuix_appcompat_permissions_location_border_layout_height),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    setText.gravity = Gravity.CENTER;
                    firstText.setLayoutParams(setText);
                    secondText.setLayoutParams(setText);
                }

                // The stored choice is checked before this call's listener is attached.
                if (mLocationSelectedState) {
                    radioButton2.setChecked(true);
                } else {
                    radioButton1.setChecked(true);
                }
                // Every change is tracked. Ids other than the two options leave the state
                // unchanged.
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    AnalyticsUtil.Location.trackLocation("dialog");
                    switch(checkedId){
                        case R.id.location_fuzzy_radio:
                            mLocationSelectedState = false;
                            break;
                        case R.id.location_precise_radio:
                            mLocationSelectedState = true;
                            break;
                    }
                });
            }

        } else {
            // Both selectors are hidden, and mLocationSelectedState keeps its value.
            preciseSelectLayout.setVisibility(View.GONE);
            preseTipsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marks a row as selected or not. The check icon becomes INVISIBLE rather than GONE, so the
     * row keeps its layout space.
     */
    private void setSelected(View preciseLayout, boolean isSelected) {
        TextView selectText = preciseLayout.findViewById(R.id.location_select_text);
        ImageView selectIcon = preciseLayout.findViewById(R.id.location_select_icon);
        if (isSelected) {
            preciseLayout.setSelected(true);
            selectIcon.setVisibility(View.VISIBLE);
            selectText.setSelected(true);
        } else {
            preciseLayout.setSelected(false);
            selectIcon.setVisibility(View.INVISIBLE);
            selectText.setSelected(false);
        }
    }

    /**
     * Detaches the listener added in showDialog. Does nothing before the first dialog is built, or
     * when the animator has no transition.
     */
    public void removeTransitionListener() {
        if (mAlertDialogAnimator != null) {
            MiuixTransition mTransition = mAlertDialogAnimator.getTransition();
            if (mTransition != null) {
                mTransition.removeListener(mTransitionListener);
                Log.d(TAG, "removeTransitionListener: ");
            }
        }
    }

}
