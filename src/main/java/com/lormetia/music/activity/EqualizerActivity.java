/*
 * Hosts the equalizer screen in one container, switching between the main preset list, an "other"
 * fragment and a custom-equalizer fragment by replacing it with a tagged transaction, never
 * through the back stack. The main fragment reports taps through onActionSelected, and back
 * presses are resolved by hand: a non-main fragment returns to the main one, and edit mode is left
 * before the screen closes. A custom preset is named in a bottom edit dialog; a successful save
 * posts a delayed handler message that restores the main fragment.
 */
package com.lormetia.music.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.transsion.ossdk.dialog.TalpaOssdkWithEditBottomDialog;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.equalizer.EqualizerManager;
import com.lormetia.music.fragment.CustomEqualizerFragment;
import com.lormetia.music.fragment.EqualizerFragment;
import com.lormetia.music.fragment.EqualizerOtherFragment;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MaxLengthInputFilter;

public class EqualizerActivity extends BaseActivity implements EqualizerFragment.ActionListener {

  /**
   * Holds the most recently created main fragment; each showFragment call replaces it with a fresh
   * instance.
   */
  private EqualizerFragment fragment;
  /**
   * Built in the constructor, so it is bound to the thread that creates the activity; onDestroy
   * clears its messages and nulls it.
   */
  private Handler handler;

  private TalpaOssdkWithEditBottomDialog editDialog;

  public EqualizerActivity() {
    handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // Message 500 comes from the dialog's save path and brings back the main list without the
        // back animation.
        if (msg.what == 500) {
          showFragment(false);
          return true;
        }
        return false;
      }
    });
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_eq_activity);
    showFragment(false);
  }

  /**
   * Always creates a new EqualizerFragment. Its tag is what onBackPressed and onActionSelected
   * look up to tell whether the main list is showing. commitAllowingStateLoss lets the delayed
   * handler commit even after state is saved, at the cost of the change being lost if the activity
   * is recreated.
   */
  private void showFragment(boolean isOverridePendingTransitionBack) {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragment = EqualizerFragment.newInstance();
    if (isOverridePendingTransitionBack)
      fragmentTransaction.setCustomAnimations(R.animator.music_fragment_animator_in_back, R.animator.music_fragment_animator_out_back);
    fragmentTransaction.replace(R.id.eq_fragment_main, fragment, "EqualizerFragment");
    fragmentTransaction.commitAllowingStateLoss();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void finish() {
    // Runs for every finish, including the exit broadcast and action_back, so the close animation
    // always plays.
    super.finish();
    overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
  }

  @Override
  public void onBackPressed() {
    // No main fragment means a sub-screen is showing, so back returns to the list with the reverse
    // animation instead of leaving.
    Fragment fragment = getFragmentManager().findFragmentByTag("EqualizerFragment");
    if (fragment == null) {
      showFragment(true);
    } else {
      EqualizerFragment equalizerFragment = (EqualizerFragment) fragment;
      // Edit mode consumes one back press; the next one closes the screen.
      if (equalizerFragment.isEditMode()) {
        equalizerFragment.setEditMode(false);
        return;
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  public void onActionSelected(int actionId) {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction;
    switch (actionId) {
      // Same rule as onBackPressed, without the edit-mode step.
      case R.id.action_back:
        if (fragmentManager.findFragmentByTag("EqualizerFragment") == null) {
          showFragment(true);
        } else {
          finish();
        }
        break;
      case R.id.action_more:
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.music_fragment_animator_in, R.animator.music_fragment_animator_out);
        fragmentTransaction.replace(R.id.eq_fragment_main, EqualizerOtherFragment.newInstance(), "EqualizerOtherFragment");
        fragmentTransaction.commitAllowingStateLoss();
        break;
      // The tag set here is what the dialog's OK handler looks up in order to save.
      case R.id.add_eq:
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.music_fragment_animator_in, R.animator.music_fragment_animator_out);
        fragmentTransaction.replace(R.id.eq_fragment_main, CustomEqualizerFragment.newInstance(),"CustomEqualizerFragment");
        fragmentTransaction.commitAllowingStateLoss();
        Analytics.logEvent(this, "MU_020");
        break;
      default:
        break;
    }
  }


  /**
   * Both the OK callback and the text watcher read the editDialog field, so it must be assigned
   * before any click or keystroke.
   */
  public void showCustomEqualizerDialog() {

    editDialog = TalpaOssdkWithEditBottomDialog.showDialog(this, null, null,
        getResources().getString(R.string.add_eq_coustom), getResources().getString(android.R.string.cancel),
        getResources().getString(android.R.string.ok), null, new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
          @Override
          public void onClick() {
            String text = editDialog.getEditText().getText().toString();
            // Blank or whitespace-only input is ignored. For example, "  Rock  " is saved as
            // "Rock"; on success, any pending 500 message is dropped and a new one is sent 500 ms
            // later, so repeated saves restore the list once.
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
              String name = text.trim();
              Fragment fragmentByTag = getFragmentManager().findFragmentByTag("CustomEqualizerFragment");
              if (fragmentByTag != null && fragmentByTag instanceof CustomEqualizerFragment
                  && ((CustomEqualizerFragment) fragmentByTag).saveEqualizer(name)) {
                handler.removeMessages(500);
                handler.sendMessageDelayed(handler.obtainMessage(500,EqualizerActivity.this), 500);
              } else {
                Logger.error("EqualizerActivity", " save error");
              }
            }
          }
        });
    EditText editText = editDialog.getEditText();
    if (editText != null) {
      editText.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, Constants.defaultLimit)});
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          String text = editDialog.getEditText().getText().toString();
          if(!TextUtils.isEmpty(text)){
            // Builds a probe preset with the next custom id and the typed name, then disables OK
            // when the preset list already contains an equal one (by EqualizerPreset's equals) or
            // the text is only spaces. An empty field leaves the button state as it was.
            int defaultCustomId = MusicEngine.getInstance().getPreferences().getInt("custom_equalizer_next_id", EqualizerManager.EQUALIZER_CUSTOM_BEGIN_ID);
            EqualizerPreset preset = new EqualizerPreset(defaultCustomId);
            preset.presetName = text;
            editDialog.setOkButtonEnable(!MusicEngine.getInstance().getPresetList().contains(preset) && !text.trim().isEmpty());
          }
        }

        @Override
        public void afterTextChanged(Editable s) {}
      });
    }
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops the pending 500 message, so the fragment swap cannot run after destroy.
    if(handler!=null){
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }

}
