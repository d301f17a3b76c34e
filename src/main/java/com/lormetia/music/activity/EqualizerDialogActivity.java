/*
 * Bottom-anchored, dialog-style screen showing the selectable equalizer presets in a grid, with
 * the current preset's name above. Tapping a preset with index 0 to 7 applies it through
 * MusicEngine, logs it, tells the listener passed in the intent, and refreshes the grid 200 ms
 * later through the handler so the selection flag moves. Tapping the "more" tile or a preset
 * indexed 8 or above closes the dialog and opens EqualizerActivity. Outside taps close it with the
 * exit transition, but only while no enter transition is running.
 */
package com.lormetia.music.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.transition.Transition;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.utils.ListenerProxyUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.EqGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EqualizerDialogActivity extends BaseActivity {
  private static final String TAG = EqualizerDialogActivity.class.getSimpleName();
  private EqGridView gridView;
  /**
   * Copy of the selectable list, plus a "more" tile with index -1 when exactly eight presets
   * exist. The adapter holds this same list instance, so edits here show after
   * notifyDataSetChanged.
   */
  private List<EqualizerPreset> eqList;
  /**
   * Starts as MusicEngine's current preset; the adapter compares its index with each item's to
   * place the selection flag.
   */
  private EqualizerPreset selectedEq;
  private EqualizerAdapter adapter;
  private TextView nameView;
  /**
   * Read from the "name" intent extra as a Serializable; when it is absent this stays null and
   * selections are not reported.
   */
  private ListenerProxyUtils.Listener listener;
  /**
   * Set true in registerTransitionListener before the enter transition starts, and false again
   * when it ends or is cancelled; outside taps are ignored while it is true.
   */
  private boolean isTransitioning = false;


  private Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
    @Override
    public void onTransitionStart(Transition transition) {
      isTransitioning = true;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
      isTransitioning = false;
    }

    @Override
    public void onTransitionCancel(Transition transition) {
      isTransitioning = false;
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
  };

  private Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Message 100 redraws the grid after a selection; every message is reported as handled,
      // whatever its code.
      if (msg.what == 100) {
        adapter.notifyDataSetChanged();
        return true;
      }
      return true;
    }
  });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setGravity(Gravity.BOTTOM);
    setContentView(R.layout.activity_equalizer_dialog);
    registerTransitionListener();
    gridView = findViewById(R.id.select_eq_dialog);
    nameView = findViewById(R.id.select_eq_name);
    selectedEq = MusicEngine.getInstance().getCurrentPreset();
    List<EqualizerPreset> selectablePresets = MusicEngine.getInstance().getSelectablePresetList();
    // With nothing to show, the screen finishes before any view wiring; finish() does not end
    // onCreate, hence the return.
    if (selectablePresets == null || selectablePresets.isEmpty()) {
      Logger.error(TAG, " selectablePresets isEmpty or null return ");
      finish();
      return;
    }
    listener = (ListenerProxyUtils.Listener) getIntent().getSerializableExtra("name");
    eqList = new ArrayList<>();
    eqList.addAll(selectablePresets);
    // Only a list of exactly eight presets gets the extra tile; its index of -1 routes taps to the
    // full equalizer screen.
    if (selectablePresets.size() == 8) {
      eqList.add(new EqualizerPreset(-1, R.drawable.eq_more_select_max));
    }
    adapter = new EqualizerAdapter(this, eqList, gridView);
    gridView.setAdapter(adapter);

    // Touches that reach the decor view, meaning no child view took them, count as outside taps.
    // Every event is consumed, and the screen closes only when MusicUtils.isClickAllowed agrees
    // and no enter transition is running.
    getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (MusicUtils.isClickAllowed() && !isTransitioning)
          finishAfterTransition();
        return true;
      }
    });

    // A non-zero group is a string resource id for the name; otherwise the stored presetName is
    // shown.
    nameView.setText(selectedEq.group != 0 ? getString(selectedEq.group) : selectedEq.presetName);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
        // Entries outside the first eight open the full equalizer screen
        if (id < 0 || id >= 8) {
          setResult(RESULT_OK);
          finish();
          Intent intent = new Intent(EqualizerDialogActivity.this, EqualizerActivity.class);
          startActivity(intent);
          Analytics.logEvent(EqualizerDialogActivity.this, "MU_043");
        } else {
          selectedEq = eqList.get(position);
          MusicEngine.getInstance().selectPreset(selectedEq);
          String eqName;
          if (selectedEq.group != 0) {
            eqName = getString(selectedEq.group);
          } else {
            eqName = selectedEq.presetName;
          }
          nameView.setText(eqName);
          setResult(RESULT_OK);

          // The MU_019 event logs index 0 to 21 as type2 and anything else as type1.
          boolean isPreset = selectedEq.index >= 0 && selectedEq.index <= 21;

          HashMap params = new HashMap();
          params.put("equalizer-name", eqName);
          params.put("equalizer-type", isPreset ? "type2" : "type1");
          Analytics.logEventWithParams("MU_019", params);
          // When the list holds more than eight entries, its last entry is swapped for a new tile
          // with index -1, so that slot keeps opening the full screen.
          if (eqList.size() > 8) {
            eqList.remove(eqList.size() - 1);
            eqList.add(new EqualizerPreset(-1, R.drawable.eq_more_select_max));
          }
          if (listener != null) {
            listener.action(eqName);
          }

          // The refresh runs 200 ms later through message 100, redrawing the tiles so the flag
          // follows selectedEq.
          handler.sendEmptyMessageDelayed(100, 200);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removal is wrapped like registration, because the window's shared-element enter transition
    // can be null. Clearing the handler stops a pending refresh after destroy.
    try {
      getWindow().getSharedElementEnterTransition().removeListener(transitionListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(handler!=null){
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }

    transitionListener = null;
    listener = null;
  }

  /**
   * The flag is raised before the listener is attached, so outside taps are ignored from the
   * start. If attaching throws, the trace is printed and the flag stays as set.
   */
  private void registerTransitionListener() {
    isTransitioning = true;
    try {
      getWindow().getSharedElementEnterTransition().addListener(transitionListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Binds eqList to the grid; getItemId returns the preset index, which the click handler relies
   * on.
   */
  private class EqualizerAdapter extends BaseAdapter {
    private Context context;
    private List<EqualizerPreset> items;
    private EqGridView gridView;

    @Override
    public Object getItem(int position) {
      return getItemAt(position);
    }

    public EqualizerAdapter(Context context, List<EqualizerPreset> list, EqGridView gridView) {
      this.context = context;
      this.items = list;
      this.gridView = gridView;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    public EqualizerPreset getItemAt(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return getItemAt(position).index;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      int height;
      ViewHolder holder;
      // Each call inflates and binds a new row; convertView is not reused.
      View v = ((Activity) context).getLayoutInflater().inflate(R.layout.item_eq_dialog_gridview, parent, false);
      holder = new ViewHolder();
      holder.nameText = v.findViewById(R.id.icon_name);
      holder.icon = v.findViewById(R.id.icon);
      holder.moreItem = v.findViewById(R.id.more_item);
      holder.moreIcon = v.findViewById(R.id.more_icon);
      holder.selectFlag = v.findViewById(R.id.icon_select_flag);
      holder.iconMain = v.findViewById(R.id.icon_main);
      v.setTag(holder);

      // While the grid is measuring, the bare inflated row is returned unbound. Otherwise each row
      // is a third of the inner height: a 960 px grid with 30 px top and bottom padding gives (960
      // - 30 - 30) / 3 = 300 px.
      if (!((EqGridView) parent).isMeasuring) {
        // Three rows fill the grid's inner height
        height = (gridView.getHeight() - gridView.getPaddingBottom() - gridView.getPaddingTop()) / 3;
        v.setLayoutParams(new AbsListView.LayoutParams(
          AbsListView.LayoutParams.MATCH_PARENT,
          height));
        EqualizerPreset equalizerPreset = getItemAt(position);

        String name = equalizerPreset.group != 0 ? getString(equalizerPreset.group) : equalizerPreset.presetName;
        // The -1 tile and presets indexed 8 or above both show the shared "more" label. Only the
        // latter switch to the more-item layout; the -1 tile keeps the normal icon layout.
        boolean isMoreTile = equalizerPreset.index == -1;
        boolean isExtraPreset = equalizerPreset.index >= 8;
        boolean same = false;
        if (isMoreTile || isExtraPreset) {
          name = getResources().getString(R.string.eq_more_select_txt);
        }
        // Selection is matched by index, not by object identity.
        same = selectedEq != null && selectedEq.index == equalizerPreset.index;

        if (isExtraPreset) {
          holder.moreItem.setVisibility(View.VISIBLE);
          holder.icon.setVisibility(View.GONE);
          // Both layouts load the tile image through MusicEngine.loadResource from the preset's
          // sortOrder.
          holder.moreIcon.setImageBitmap(MusicEngine.getInstance().loadResource(equalizerPreset.sortOrder));
          holder.icon.setImageBitmap(null);
          holder.iconMain.setVisibility(View.GONE);
        } else {
          holder.iconMain.setVisibility(View.VISIBLE);
          holder.moreItem.setVisibility(View.GONE);
          holder.selectFlag.setVisibility(same ? View.VISIBLE : View.GONE);
          holder.icon.setVisibility(View.VISIBLE);
          holder.icon.setImageBitmap( MusicEngine.getInstance().loadResource(equalizerPreset.sortOrder));
        }
        holder.nameText.setText(name);
      }
      return v;
    }

    /**
     * Holds the row's child views; it is set as the row's tag but never read back, since rows are
     * not reused.
     */
    private class ViewHolder {
      TextView nameText;
      ImageView icon;
      FrameLayout moreItem;
      ImageView moreIcon;
      ImageView selectFlag;
      FrameLayout iconMain;
    }
  }
}
