/*
 * Shows the stored cars from MainActivity.cars as a reorderable list, lets the user pick the
 * active car, open its edit screen or get a BLE status toast, and keeps a date-time line ticking
 * once a second. onStart posts initViews to the UI thread, which finds the views, clamps the
 * active index and calls setupList, which builds carList and wires the adapter, divider and drag
 * helper. A drag runs in order: onItemPulled snapshots the cars, onItemMove swaps carList,
 * reorderedCars and MainActivity.cars in step, and onItemDropped commits the snapshot, re-selects
 * the active car and saves. Taps reach onClick through view tags that pack the row position with
 * an action code, and selection also drives BleController state that the rows read back when
 * rebound.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;

import common.BleStateListener;
import itemtouch.BleDataListener;
import itemtouch.ItemTouchAdapter;
import itemtouch.ItemTouchHelperCallback;
import itemtouch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import static com.obtera.ds.tytanbt.MainActivity.LOG_TAG;

/**
 * BleController.stateListener is set to this in initViews, so onRefresh calls reach this fragment;
 * onDataReceived and onModuleEvent come from the data listener side.
 */
public class CarsFragment  extends Fragment  implements View.OnClickListener, BleStateListener, BleDataListener {

    RecyclerView recyclerView;
    TextView currentTimeText, activeCarText;
    Button addCarButton;
    Timer timer;
    final long refreshIntervalMs = 3000L;

    /**
     * Display data for one row, copied from a ButtonInfo by rebuildCarList; the adapter shows name
     * and registrationNr.
     */
    private class CarRow {

        String name;
        String registrationNr;
        int index;
    }
    /**
     * Backing list of CarRow for the adapter. Its order must match MainActivity.cars, because
     * bindItem turns an adapter position into a car id with getCarIdByIndex(position) and compares
     * it with activeCarIndex.
     */
    ArrayList carList = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;

    /**
     * Static, so it holds across fragment instances. onCarRowClick sets it, and a background
     * thread clears it after 3 s; while it is true, row selections are dropped.
     */
    public static boolean clickLocked = false;
    /**
     * Time of the last selection that ran the BLE update branch in onCarRowClick. It starts at 0,
     * so the first tap always counts as more than 3 s later.
     */
    long lastClickTime = 0;
    /**
     * onItemPulled resets isDragging to false, and the first onItemMove of a drag sets it to true.
     */
    boolean isDragging = false;
    int fromPosition = 0, toPosition = 0;
    /**
     * Copy of MainActivity.cars taken when a drag starts, swapped along with the move, and written
     * back on drop.
     */
    public static Vector reorderedCars = new Vector();

    /**
     * True from drag start to drop. refreshCarRows skips rebuilding carList while it is set, so a
     * BLE refresh cannot undo a half-done reorder.
     */
    boolean isPulling = false;
    CarListAdapter adapter;

    /**
     * Action codes kept in the low byte of a view tag. onClick acts only on TAG_EDIT_CAR,
     * TAG_BLE_INFO and TAG_SELECT_CAR; any other code reaches its default branch.
     */
    final int TAG_EDIT_CAR = 1;
    final int TAG_RESERVED = 2;
    final int TAG_OTHER = 3;
    final int TAG_BLE_INFO = 4;
    final int TAG_SELECT_CAR = 6;

    Handler uiHandler = new Handler();

    /**
     * Uses MainActivity.instance as the context, so it can be called statically without a
     * fragment. The toast is pinned to the top of the screen, and any exception is printed and
     * swallowed.
     */
    public static void showToast(String message) {
        try {
            Toast toast = Toast.makeText(MainActivity.instance, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(LOG_TAG, "CarsFragment onActivityCreated() ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The locale is applied before inflating, so the layout's strings use the app's chosen
        // language.
        if (MainActivity.instance != null)
            AppSettings.setLocale(MainActivity.instance, AppSettings.appLocale);

        // If inflation throws, the error is logged and null is returned as the view.
        View v = null;
        try {
            v =	inflater.inflate(R.layout.fragment_cars, container, false);
        }
        catch(Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "CarsFragment onCreateView() Exception");
            Logger.logDebug(LOG_TAG, "CarsFragment onCreateView() Exception e:" + e.toString());
        }
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelled and nulled here as well as in onPause, so no tick can run after the fragment
        // is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The test-settings item is consumed with no action here; every other item goes to the
        // superclass.
        if (id == R.id.action_test_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
		try {
			timer.cancel();
		}
		catch(Exception e) {
		}
	}

	/**
	 * BLE callbacks may arrive off the UI thread, so the row refresh is posted through
	 * MainActivity.instance; it is skipped when there is no instance.
	 */
	@Override
    public void onRefresh() {
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCarRows();
                }
            });
        }
	}

	/**
	 * Runs on the UI thread after onStart. Views are looked up through the activity, not through
	 * the view returned by onCreateView.
	 */
	void initViews() {
        Logger.logDebug(LOG_TAG, "CarsFragment _init() ");
        BleController.stateListener = this;
		recyclerView = (RecyclerView)getActivity().findViewById(R.id.recyclerView_cars);

        currentTimeText = (TextView)getActivity().findViewById(R.id.textView_cars_current_time);

        activeCarText = (TextView)getActivity().findViewById(R.id.textView_cars_active_car);

        addCarButton = (Button)getActivity().findViewById(R.id.button_add_car);
        try {
            addCarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddCarClick();
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Clamps the active index to the last car, e.g. 3 cars with index 5 gives 2. With no cars
        // it becomes -1, which the BLE info branch of onClick rejects. The clamped value is saved
        // at once.
        if (MainActivity.activeCarIndex > (MainActivity.cars.size()-1)) {
            MainActivity.activeCarIndex = MainActivity.cars.size()-1;
            AppSettings.saveSettings(MainActivity.instance);
        }
        setupList();

        // Fills the clock text right away instead of waiting for the first timer tick, which
        // onResume delays by 1 s.
        updateCurrentTime();
    }

    /**
     * Any exception is printed, so a failure here leaves the list and title as they were.
     */
    void setupList() {
        try {
            initCarList();
            updateActiveCarTitle();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onResume() {
        Logger.logDebug(LOG_TAG, "CarsFragment onResume()");

        super.onResume();
        try {
            // A new one-second clock timer is created on each resume. onPause and onDestroy cancel
            // it, and the guard in onPause swallows the error when the timer is null.
            timer = new Timer();
            timer.schedule(new CarsRefreshTask(), 1000, 1000);

            // Rebuilds from MainActivity.cars so changes made elsewhere, such as on the edit
            // screen, show on return. If initViews has not run yet, recyclerView and adapter are
            // still null; the exception is caught and the timer scheduled above still runs.
            carList.clear();
            rebuildCarList();
            recyclerView.invalidate();
            adapter.notifyDataSetChanged();
            updateActiveCarTitle();
            Logger.logDebug(LOG_TAG, "CarsFragment onResume() 1 MainActivity.cars: " + MainActivity.cars.size());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
	}
	

	/**
	 * carList is rebuilt before the adapter is attached, so getItemCount is right on the first
	 * layout. A new adapter and drag helper are made on each call.
	 */
	void initCarList() {
        Logger.logDebug(LOG_TAG, "CarsFragment initList()");
        rebuildCarList();

        try {
            adapter = new CarListAdapter(MainActivity.instance, this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Add the line between rows.
            DividerItemDecoration divider = new DividerItemDecoration(MainActivity.instance, DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(MainActivity.instance, R.drawable.divider));
            // initCarList runs on every onStart, so an earlier divider is removed first to avoid
            // stacking dividers.
            // The earlier drag helper is a decoration as well: detaching it drops its touch
            // listeners and leaves the divider at index 0.
            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
            if (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
            recyclerView.addItemDecoration(divider);

            // Drag to reorder.
            ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter) {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = 0;
                    return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    Logger.logDebug(MainActivity.LOG_TAG, "ItemTouchHelper.Callback onSelectedChanged() actionState:" + actionState);

                    // A drag start snapshots the list and a return to idle commits it. Each drag
                    // must pass through DRAG before IDLE, or onItemDropped finds isDragging false
                    // and returns without saving.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                        onItemPulled();
                    else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE)
                        onItemDropped();
                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Rebinds every row after a drop. notifyItemMoved does not rebind, so the
                    // moved rows would keep their old "N." numbers and tags packed with their old
                    // positions, and taps would go to the wrong rows.
                    super.clearView(recyclerView, viewHolder);
                    Logger.logDebug(MainActivity.LOG_TAG, "ItemTouchHelper.Callback clearView() ");
                    try {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

        }
        catch(Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "CarsFragment initList() Exception: " + e);
        }
    }

    @Override
    public void onModuleEvent(int eventCode, String uuid, String macAddress) {

    }

    @Override
    public void onDataReceived(byte[] bytes) {
		// Raw bytes from the module go straight to moduleStatus; onCarRowClick clears its parsed
		// flag when the active car changes.
		AppSettings.moduleStatus.parse(bytes);
	}

    /**
     * Does nothing unless the BLE permissions check passes; the true flag is passed to showEditCar
     * as is.
     */
    void onAddCarClick() {
        if (!MainActivity.checkBleRequiredPermissions())
        	return;
        FragmentNavigator.showEditCar(MainActivity.instance, true);
    }	

	/**
	 * The background thread only posts initViews to the UI thread, so initViews runs after onStart
	 * has returned. It runs on every start, so the list and drag helper are rebuilt each time.
	 */
	@Override
	public void onStart() {
        super.onStart();

        Logger.logDebug(LOG_TAG, "CarsFragment onStart() ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // skipped when the fragment was replaced before this ran (popBackStack + replace)
                        if (getActivity() != null) initViews();
                    }
                });
            }
        }).start();
    }

    // Handle clicking on line (on the non-button part).
    // This changes which car is active.
    public boolean onCarRowClick(AdapterView adapterView, View view, final int position, long id) {
        Logger.logDebug(LOG_TAG, "CarsFragment onItem_Click()");
           // A tap within 3 s of an accepted one returns here with no change.
           if (clickLocked) {
            Logger.logDebug(LOG_TAG, "CarsFragment onItem_Click() too fast, return...");
            return true;
       }
        MainActivity.instance.showBleProgressBar(true, false);
        clickLocked = true;

        // Lock for a while.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    clickLocked = false;
                    MainActivity.instance.showBleProgressBar(false, false);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // The old name is read before the index changes, so the title can animate from the old car
        // to the new one.
        String oldCarName = HomeFragment.getActiveVehicleName();

        int prevIndex = MainActivity.activeCarIndex;
        MainActivity.activeCarIndex = position;
        AppSettings.saveSettings(getActivity());

        // Tapping the already active car leaves activeCarChanged false, so the parsed module
        // status is kept.
        boolean activeCarChanged = MainActivity.activeCarIndex != prevIndex;
        if (activeCarChanged) {
            AppSettings.moduleStatus.parsed = false;
        }
        recyclerView.invalidate();
        if (MainActivity.instance != null)
            MainActivity.instance.refreshActiveCarConnection();
        try {
            String newCarName = HomeFragment.getActiveVehicleName();

            HomeFragment.changeVehicleNameWithAnimation(activeCarText, oldCarName, newCarName);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // Only taps that run the branch below update lastClickTime. For example, after an
            // accepted tap at 8000 ms, re-tapping the same car at 10000 ms gives 2000 and skips
            // the BLE refresh, while a tap at 12000 ms gives 4000 and runs it.
            long clickTime = System.currentTimeMillis();
            long duration = clickTime - lastClickTime; // in ms:

            if (BleController.isBleUseEnabled() &&
                    (BleController.isJokerEnabled() || BleController.isPilotFunctionEnabled())) {
                // The adapter check runs only when the new active car has a paired entry (index 0
                // or more).
                int pi = BleController.getPairedIndexForVehicleId(MainActivity.instance, MainActivity.getActiveCarId());

                if (pi >= 0) {
                    BleController.checkBtAdapterOn(MainActivity.instance, true);
                }
            }

            if (activeCarChanged) {
                BleController.lastAuthAttemptTime = System.currentTimeMillis();
            }

            if (activeCarChanged || (duration > 3000)) { // compare to 3 sec
                try {
                    if (activeCarChanged) {
                        // The persistent connection to the previous car is stopped, and the
                        // command state cleared, before the BLE state is updated for the new car.
                        // prevIndex still names the old car here.
                        BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getCarIdByIndex(prevIndex));

                        BleController.clearCommandState();
                    }

                    if (BleController.isBleUseEnabled() && (BleController.isJokerEnabled() || BleController.isPilotFunctionEnabled()))
                        BleController.updateBleStateForVehicleId( MainActivity.instance,  MainActivity.getActiveCarId(), true);

                    if (activeCarChanged) {
                        // The flags are reset so the rows and the BLE info toast show the new car
                        // as not connected until fresh state arrives.
                        BleController.connected = false;
                        BleController.advertising = false;
                        recyclerView.invalidate();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Logger.logWarning(LOG_TAG, "CarsFragment onItemClick() Exception:" + e.toString());
                }

                if (activeCarChanged) {
                    try {
                        // HomeFragment.displayMode is set to 1 only when the active car changed.
                        HomeFragment.displayMode = 1;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                Logger.logDebug(LOG_TAG, "CarsFragment onItemClick() settingsSave");
                AppSettings.saveSettings(MainActivity.instance);

                // The rows are rebound now and again 1 s later, so bindItem reads BleController
                // state once more after the updates above.
                adapter.notifyDataSetChanged();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            adapter.notifyDataSetChanged();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(LOG_TAG, "CarsFragment onItemClick() postDelayed Exception:" + e.toString());
                        }
                    }
                }, 1000);
                lastClickTime = clickTime;
            }

            // Runs on every accepted tap, even when the BLE branch was skipped; it does nothing
            // while a drag is in progress.
            refreshCarRows();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Called whenever the drag helper goes idle. It saves nothing when there are 0 or 1 cars, when
     * the row never moved, or when it ended where it began; e.g. row 0 dragged to 2 and back to 0
     * gives fromPosition 0 and toPosition 0.
     */
    void onItemDropped() {
        Logger.logDebug(LOG_TAG, "CarsFragment onItemDrop()");

        isPulling = false;

        if (MainActivity.instance == null || MainActivity.cars == null || MainActivity.cars.size() <= 1 || !isDragging || toPosition == fromPosition)
            return;

        Logger.logDebug(LOG_TAG, System.currentTimeMillis() + "CarsFragment onItemDrop() save new cars order");

        // MainActivity.cars is replaced with the snapshot taken in onItemPulled and swapped during
        // the move. The snapshot is then cleared so the next drag starts fresh.
        MainActivity.cars.clear();
        MainActivity.cars.addAll(reorderedCars);
        reorderedCars.clear();

        //  Re-select the car that was selected before drag.
        selectPulledCar();

        pulledCarId = -1;

        AppSettings.saveSettings(MainActivity.instance);
    }


    /**
     * Called once for each step of a drag. Swapping all three lists at the same indices keeps
     * adapter positions, the snapshot and MainActivity.cars in line. A swap out of range, e.g. on
     * an empty snapshot, throws and is caught, which leaves the lists out of step.
     */
    void onItemMove(int movedFrom, int movedTo) {
        Logger.logDebug(LOG_TAG, "CarsFragment onItem_Move() fromPosition:" + movedFrom + "   toPosition:" + movedTo);
        try {
            // fromPosition records only the first step of a drag, while toPosition follows the
            // last step. onItemDropped compares the two to tell whether the order really changed.
            if (!isDragging)
                fromPosition = movedFrom;
            toPosition = movedTo;
            isDragging = true;

            Collections.swap(carList, movedFrom, movedTo);
            Collections.swap(reorderedCars, movedFrom, movedTo);
            Collections.swap(MainActivity.cars, movedFrom, movedTo);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by each row's edit icon and row layout, and by the connection icon of the active row
     * only.
     */
    @Override
    public void onClick(View view) {

        // Views with no tag are ignored.
        if (view.getTag() == null)
            return;
        int tag = (Integer) view.getTag();
        // Row views carry a packed tag: the row position shifted left by 8 bits, plus an action
        // code in the low byte. For example, position 2 with TAG_SELECT_CAR (6) gives (2 << 8) + 6 =
        // 518, which splits back into itemNo 2 and tag 6. Action codes must stay below 256 or they
        // would spill into the position bits.
        int itemNo = tag >> 8;
        tag = tag & 0xff;
        Logger.logDebug(LOG_TAG, "CarsFragment onClick() tag: " + tag);
        switch (tag) {
            case TAG_EDIT_CAR: {
                // The edit screen opens only for the active row; other rows hide their edit icon
                // in bindItem.
                if (itemNo == MainActivity.activeCarIndex) {
                    if (MainActivity.instance != null) {
                        // moduleStatus.btFirmwareVersion is cleared before the edit screen opens,
                        // and only when the tapped row is the active car.
                        AppSettings.moduleStatus.btFirmwareVersion = "";
                        MainActivity.instance.showEditCarScreen(false);
                    }
                }
                break;
            }
            case TAG_BLE_INFO: {
                try {
                        // The status toast is given only for the active row, and only when a valid
                        // active index exists.
                        if (itemNo != MainActivity.activeCarIndex || MainActivity.instance == null || MainActivity.activeCarIndex < 0)
                            return;

                        boolean isPairedWith = BleController.getPairedIndexForVehicleId(MainActivity.instance, MainActivity.getCarIdByIndex(itemNo)) >= 0;
                        boolean btIsOn = BleController.checkBtAdapterOn(MainActivity.instance, true);
                        String msg = null;
                        // The message is chosen in this order: both Joker and Pilot off, then BT
                        // use off, then in range or not in range by BleController.connected. If
                        // the adapter is off or the car is not paired, msg stays null and no toast
                        // is shown.
                        if (btIsOn && isPairedWith) {
                            if (!BleController.isPilotFunctionEnabled() && !BleController.isJokerEnabled())
                                msg = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_JOKERE_AND_PILOT_OFF);
                            else if (!BleController.isBleUseEnabled())
                                msg = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF);
                            else {
                                if (BleController.connected)
                                    msg = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_IN_RANGE);
                                else
                                    msg = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE);
                            }
                        }

                        // The placeholder #vehicleName# in the string resource is replaced with
                        // the active car's name.
                        if (msg != null)
                            showToast(msg.replace("#vehicleName#", MainActivity.getActiveCarName()));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case TAG_SELECT_CAR: {
                try {
                    // A tap on the row body selects that row's car; onCarRowClick returns true in
                    // every case.
                    onCarRowClick(null, view, itemNo, 0);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }

    // Id of the selected car, so we can re-select it after drag and drop order.
    int pulledCarId = -1;
    /**
     * Records the active car's id and snapshots the cars before any move. isDragging is reset so
     * the first move records fromPosition. With no cars, the previous snapshot is left in place.
     */
    void onItemPulled() {
        Logger.logDebug(LOG_TAG, "CarsFragment onItem_Pull()");
        isPulling = true;
        isDragging = false;
        pulledCarId = MainActivity.getCarIdByIndex(MainActivity.activeCarIndex);
        if (MainActivity.cars.size() > 0) {
            reorderedCars.clear();
            reorderedCars.addAll(MainActivity.cars);
        }
        Logger.logDebug(LOG_TAG, "CarsFragment onItemPull() pulledCarId: " + pulledCarId);
    }

    /**
     * Date and time are joined by one space. The null check covers timer ticks that come before
     * initViews has found the view.
     */
    void updateCurrentTime() {
        if (currentTimeText != null) {
            currentTimeText.setText(AppSettings.getCurrentDate() + " " + AppSettings.getCurrentTime());
        }
    }

    /**
     * Rebuilds carList from MainActivity.cars and rebinds all rows, except during a drag, where
     * carList already holds the order being dragged.
     */
    void refreshCarRows() {
        Logger.logDebug(LOG_TAG, "CarsFragment refreshUI()");
        try {
            if (!isPulling) {
                Logger.logDebug(LOG_TAG, "CarsFragment refreshUI() call updateList() notifyDataSetChanged()");
                rebuildCarList();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Select the car that was selected before drag.
    void selectPulledCar() {
        try {
            if (MainActivity.cars.size() <= 0)
                return;
            for (int i = 0; i < MainActivity.cars.size(); i++) {
                ButtonInfo bi = (ButtonInfo) MainActivity.cars.get(i);
                // If no car matches, activeCarIndex and pulledCarId are left as they were.
                if (bi.carId == pulledCarId) {
                    MainActivity.activeCarIndex = i;
                    pulledCarId = -1;
                    break;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no cars the title shows a fixed string resource instead of a vehicle name;
     * activeCarText must already be set by initViews.
     */
    void updateActiveCarTitle() {
        try {
            String activeCarTitle = "";
            if (MainActivity.cars.size() > 0)
                activeCarTitle = HomeFragment.getActiveVehicleName();
            else
                activeCarTitle = MainActivity.instance.getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
            activeCarText.setText(activeCarTitle);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills carList in MainActivity.cars order. If a cast fails partway, the rows
     * read so far stay and the rest are missing.
     */
    void rebuildCarList() {
        try {
            carList.clear();
            for (int i = 0; i < MainActivity.cars.size(); i++) {
                ButtonInfo bi = (ButtonInfo) MainActivity.cars.get(i);
                CarRow row = new CarRow();
                row.name = bi.name;
                row.registrationNr = bi.plateNumber;
                // connectionTypeCode is stored as the row index. Rows are still displayed and handled by
                // adapter position, not by this field.
                row.index = bi.connectionTypeCode;
                carList.add(row);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's thread each second and posts the clock update to the UI thread, since
     * views may only be changed there.
     */
    class CarsRefreshTask extends TimerTask {
        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentTime();
                    }
                });
            }
        }
    }

    /**
     * Reads the enclosing fragment's carList directly, so every change to that list needs a notify
     * call. Every row sends taps to the fragment's onClick.
     */
    class CarListAdapter extends RecyclerView.Adapter
            implements ItemTouchAdapter {

        private final BleDataListener mListener;

        @Override
        public void onItemDismiss(int position) {
        }

        /**
         * Returns true to accept every move; the fragment swaps the lists before the adapter is
         * told.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Just work on list at this point:
            try {
                CarsFragment.this.onItemMove(fromPosition, toPosition);
                // After updating the fragment's lists, notifyItemMoved with from and to
                // refreshes the moved rows.
                notifyItemMoved(fromPosition, toPosition);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * The context argument is not kept.
         */
        public CarListAdapter(Context context, BleDataListener listener) {
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return carList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public CarRow getItem(int position) {
            return (CarRow) carList.get(position);
        }

        /**
         * Numbering is 1-based, and the active row is found by position. For example, position 1
         * shows "2. name" with tags 257 (edit), 260 (BLE info) and 262 (select).
         */
        public void bindItem(ItemViewHolder holder, final int position) {
            try {
                CarRow carRow = getItem(position);
                String carName = (position + 1) + ". " + carRow.name;
                holder.carNameText.setText(carName);

                holder.registrationText.setText(carRow.registrationNr);
                boolean isActiveCar = false;

                try {
                    isActiveCar = (position == MainActivity.activeCarIndex) ? true : false;
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Only the active row's connection icon gets a click listener. The others have it
                // removed and are made unclickable, since a recycled holder could still carry the
                // listener from an earlier bind.
                if (isActiveCar)
                    holder.connectionIcon.setOnClickListener(CarsFragment.this);
                else {
                    holder.connectionIcon.setOnClickListener(null);
                    holder.connectionIcon.setClickable(false);
                }

                // Enable edit only on active car.
                if (isActiveCar)
                    holder.editIcon.setVisibility(View.VISIBLE);
                else
                    holder.editIcon.setVisibility(View.INVISIBLE);

                if (isActiveCar)
                    holder.itemLayout.setBackgroundResource(R.drawable.edit_car_active_background);
                else
                    holder.itemLayout.setBackgroundResource(R.drawable.edit_car_background);
                holder.itemLayout.invalidate(); // Force background change.

                // Each tag names what a tap does in onClick: the edit icon is tagged
                // TAG_EDIT_CAR, the connection icon TAG_BLE_INFO, and the whole row
                // TAG_SELECT_CAR. onClick switches on these tags, so swapping one changes what a
                // tap does.
                holder.editIcon.setTag((position << 8) + TAG_EDIT_CAR);
                holder.connectionIcon.setTag((position << 8) + TAG_BLE_INFO);
                holder.itemLayout.setTag((position << 8) + TAG_SELECT_CAR);
                if (isActiveCar) {
                    boolean activeConnected = BleController.connected;
                }
                // The icon image comes from whether a device is connected for this row's car id,
                // and its visibility from whether that car is paired, so unpaired cars show no
                // icon.
                boolean bleConnected = BleController.getConnectedDeviceForVehicleId( MainActivity.getCarIdByIndex(position)) != null;

                boolean isPairedWithThisCar = BleController.getPairedIndexForVehicleId(MainActivity.instance, MainActivity.getCarIdByIndex(position)) >= 0;

                holder.connectionIcon.setImageResource(bleConnected ? R.drawable.icon_rw_white : R.drawable.icon_rw_white_out_of_range);
                holder.connectionIcon.setVisibility(isPairedWithThisCar ?  View.VISIBLE : View.INVISIBLE);

            }
            catch(Exception e) {
                e.printStackTrace();
                Logger.logDebug(LOG_TAG, "CarsFragment RecyclerListAdapter onBindViewHolder() Exception: " + e);
            }
        }

        /**
         * Inflated with attachToRoot false so the RecyclerView attaches the row itself.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cars_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * onItemSelected and onItemClear set the whole item view's background to light gray or
         * transparent.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
                implements ItemTouchViewHolder {

            TextView carNameText, registrationText;
            ImageView connectionIcon, editIcon;
            LinearLayout itemLayout;

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            public ItemViewHolder(View itemView) {
                super(itemView);
                try {
                    carNameText = itemView.findViewById(R.id.textView_carslistitem_car_name);
                    registrationText = itemView.findViewById(R.id.textView_carslistitem_registration_nr);
                    connectionIcon = itemView.findViewById(R.id.imageView_connection_type_bt);
                    editIcon = itemView.findViewById(R.id.imageView_editCar);
                    itemLayout = itemView.findViewById(R.id.linearLayout_car_item);

                    // The edit icon and row layout get their listener once, here. The connection
                    // icon's listener is set in bindItem because it depends on which row is
                    // active.
                    editIcon.setOnClickListener(CarsFragment.this);
                    itemLayout.setOnClickListener(CarsFragment.this);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "CarsFragment ItemViewHolder() Exception:" + e.toString());
                }
            }
        }
    }


}
