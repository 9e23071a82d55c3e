/*
 * Builds the bottom navigation bars for the app's work screens and shows its two simple alert
 * dialogs. Each bottomNav method takes the hosting screen as a Context, the menu item to highlight
 * and the BottomNavigationView. It marks the item as selected first and only then attaches a
 * listener that maps each menu id to the next screen. Most items check
 * DeviceComponents.checkInternetConnection before starting an Intent and show alertErrorInternet
 * when it fails. The cutter and shipping-manifest bars also carry data forward: the cutter bar
 * passes the current type_job extra, and the manifest bar passes a date extra in yyyy-MM-dd form.
 */
package ru.galteno.w2w.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.DatePicker;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.dial_move.DialMoveMainActivity;
import ru.galteno.w2w.m_cutter.CutterMainActivity;
import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_ibox_complete_the_set.IboxCompleteTheSetMainActivity;
import ru.galteno.w2w.m_ibox_info.IboxInfoMainActivity;
import ru.galteno.w2w.m_inventory.InventoryActivity;
import ru.galteno.w2w.m_inventory.InventoryHistoryActivity;
import ru.galteno.w2w.m_nfc_card.NfcCardReadCard;
import ru.galteno.w2w.m_nfc_card.NfcCardWriteCard;
import ru.galteno.w2w.m_packingbox.PackingBoxMainActivity;
import ru.galteno.w2w.m_piecework.PieceworkMainActivity;
import ru.galteno.w2w.m_print_label_by_foreign_barcode.PrintLabelByForeignBarcodeActivity;
import ru.galteno.w2w.m_rollcut.RollCutMainActivity;
import ru.galteno.w2w.m_sewer.SewerMainActivity;
import ru.galteno.w2w.m_shippingmanifest.ShippingManifestMainActivity;

/**
 * Holds no fields, so the instance methods keep no state between calls and a fresh instance works
 * as well as a shared one. Only the two alert helpers are static, so the nav builders need an
 * instance even though they read nothing from it.
 */
public class BottomNavigationComponents {
    /**
     * Used by every bar below when the connection check fails. The dialog cannot be closed by the
     * back key or by a tap outside it, so the user has to press its single OK button.
     */
    public static void alertErrorInternet(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Ошибка.")
                .setMessage("Невозможно подключиться к Интернету.")
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            // cancel() closes the dialog and nothing else, so the user stays on
                            // the screen they were on and can tap the item again.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same non-cancelable, single-button layout as alertErrorInternet, but the caller supplies the
     * title and message. Argument order is message first, then title, which is the reverse of the
     * order the builder sets them in.
     */
    public static void alertDialogMessage(Context context, String m, String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With setCancelable(false), the OK button is the only way to dismiss this dialog.
        builder.setTitle(title).setMessage(m).setCancelable(false).setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Cutter bar. Besides the icon swap described below, every screen it opens gets the current
     * screen's type_job extra. That keeps the cutter mode active as the user moves between tabs.
     */
    public void bottomNavCutter(Context context, int menuItem, BottomNavigationView bottomNavigationView){
        // Precondition: context must be an Activity, or the cast throws ClassCastException. Only
        // "cutter_cut" and "sales_cut" change the icon. Any other type_job value, a null one, or no
        // extra at all, leaves the menu's own icon.
        if(((Activity) context).getIntent().hasExtra("type_job")) {
            if ("cutter_cut".equals(((Activity) context).getIntent().getStringExtra("type_job"))){
                // getItem(4) is the fifth item by position, not by id, so the cutter menu must
                // have at least five items or this throws IndexOutOfBoundsException.
                bottomNavigationView.getMenu().getItem(4).setIcon(R.drawable.cutter_person_cutter);
            }else  if ("sales_cut".equals(((Activity) context).getIntent().getStringExtra("type_job"))){
                bottomNavigationView.getMenu().getItem(4).setIcon(R.drawable.cutter_person_sales_cut);
            }
        }
        // Highlighting comes before the listener on purpose. setSelectedItemId calls any listener
        // already on the view, so reversing these two steps would make opening a screen
        // immediately relaunch the screen for its own tab. The same order appears in every bar
        // below.
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // An id with no case falls through the switch without doing anything. That
                        // includes the item the screen is already on when it has no case here.
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                // On success the new activity opens on top, and the current one is
                                // not finished. Pressing back therefore returns to the screen this
                                // bar belongs to.
                                if(DeviceComponents.checkInternetConnection(context)) {
                                    //переход на окно Пользователя( аккаунт / история заданий)
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    // If the current intent has no type_job, getStringExtra gives
                                    // null and null is stored under the key. The next screen's
                                    // hasExtra("type_job") is then true, but the value is null, so
                                    // the icon check at the top of this method keeps the default
                                    // icon.
                                    intent.putExtra("type_job",((Activity) context).getIntent().getStringExtra("type_job"));
                                    context.startActivity(intent);
                                }else{
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_cutter_menu_cuts: {// для сотрудников 2 сорта раскроя
                                if(DeviceComponents.checkInternetConnection(context)) {
                                    // This tab puts "only_cuts" in both roll_id and filter. It
                                    // differs from the other cutter tabs, which set only filter or
                                    // nothing.
                                    Intent gomyrolls = new Intent(context, CutterMainActivity.class);
                                    gomyrolls.putExtra("roll_id","only_cuts");
                                    gomyrolls.putExtra("filter","only_cuts");
                                    gomyrolls.putExtra("type_job",((Activity) context).getIntent().getStringExtra("type_job"));
                                    context.startActivity(gomyrolls);
                                }else{
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_cutter_menu_second_choise: {// для резчика, который обрезает исходные рулоны в поисках 2 сорта раскроя
                                if(DeviceComponents.checkInternetConnection(context)) {
                                    Intent gomyrolls = new Intent(context, CutterMainActivity.class);
                                    // Only the filter extra is set here, with the value
                                    // "only_second_choise". The spelling must match whatever
                                    // CutterMainActivity compares it against.
                                    gomyrolls.putExtra("filter","only_second_choise");
                                    gomyrolls.putExtra("type_job",((Activity) context).getIntent().getStringExtra("type_job"));
                                    context.startActivity(gomyrolls);
                                }else{
                                    alertErrorInternet(context);
                                }
                                break;
                            }

                            case R.id.action_cutter_menu_rolls: {//Для сотрудников, которые ищут рулоны для выполнения задания..
                                if(DeviceComponents.checkInternetConnection(context)) {
                                    Intent gomyrolls = new Intent(context, CutterMainActivity.class);
                                    // Same target screen as the two tabs above. Only the filter
                                    // value "only_rolls" tells the rolls list apart from them.
                                    gomyrolls.putExtra("filter","only_rolls");
                                    gomyrolls.putExtra("type_job",((Activity) context).getIntent().getStringExtra("type_job"));
                                    context.startActivity(gomyrolls);
                                }else{
                                    alertErrorInternet(context);
                                }
                                break;
                            }

                            case R.id.action_cutter_menu_goto_main_activity: {
                                if(DeviceComponents.checkInternetConnection(context)) {
                                    // Opens CutterMainActivity with type_job but no filter or
                                    // roll_id. This is the cutter screen's unfiltered start.
                                    Intent gomyrolls = new Intent(context, CutterMainActivity.class);
                                    gomyrolls.putExtra("type_job",((Activity) context).getIntent().getStringExtra("type_job"));
                                    context.startActivity(gomyrolls);
                                }else{
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        // Returning true marks the tapped item as selected even when nothing was
                        // launched, for example when offline or when the id has no case. The
                        // highlight can therefore move to a tab whose screen never opened.
                        return true;
                    }
                });
    }
    /**
     * Two-item bar for the ibox info screens. Unlike the cutter bar, no extras are copied, so
     * AccountActivity opens without type_job.
     */
    public void bottomNavIboxInfo(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        // Must come before the listener, for the same reason given in bottomNavCutter.
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    // The Intent has no extras, so AccountActivity starts with
                                    // none.
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_menu_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, IboxInfoMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Piecework bar. The account item plus action_piecework_main, which opens
     * PieceworkMainActivity without extras. Both are behind the connection check.
     */
    public void bottomNavPiecework(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_piecework_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, PieceworkMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Sewer bar. The same two-item pattern, with action_menu_main leading to SewerMainActivity.
     */
    public void bottomNavSewer(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    //переход на окно Пользователя( аккаунт / история заданий)
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_menu_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, SewerMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * Dial-move bar. Its second item is action_menu_reload rather than a main item.
     */
    public void bottomNavDialMove(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            // Starts a new DialMoveMainActivity on top of the current one instead
                            // of refreshing it in place. Each reload therefore adds one more
                            // screen to the back stack.
                            case R.id.action_menu_reload: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, DialMoveMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * Inventory bar with three items: account, the inventory screen and its history. Each is
     * behind the connection check.
     */
    public void bottomNavInventory(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    //переход на окно Пользователя( аккаунт / история заданий)
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_menu_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, InventoryActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            // History opens as a separate InventoryHistoryActivity without extras.
                            // Any filtering it does has to come from that activity itself.
                            case R.id.action_menu_inventory_history: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, InventoryHistoryActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * Roll-cut bar. Account plus action_menu_main, which opens RollCutMainActivity.
     */
    public void bottomNavRollCut(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    //переход на окно Пользователя( аккаунт / история заданий)
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_menu_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, RollCutMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * pickUpDate must not be null; the "before" and "next" items open the day before or after it.
     * It is never changed, so every tap counts from the day the screen shows.
     */
    public void bottomNavShippingManifestMain(Context context, int menuItem, BottomNavigationView bottomNavigationView, java.util.Calendar pickUpDate) {
        // Prints the Calendar's toString to standard output, which on Android goes to the system
        // log. It has no effect on navigation.
        System.out.println("bottomNavShippingManifestMain date: " + pickUpDate);
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // A new Calendar is made on every tap, so the date picker below opens at
                        // the current date rather than at pickUpDate.
                        final java.util.Calendar myCalendar = java.util.Calendar.getInstance();
                        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Only year, month and day are set. The time of day stays at the
                                // moment of the tap, which the yyyy-MM-dd pattern drops anyway.
                                myCalendar.set(java.util.Calendar.YEAR, year);
                                myCalendar.set(java.util.Calendar.MONTH, monthOfYear);
                                myCalendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
                                Intent intent = new Intent(context, ShippingManifestMainActivity.class);
                                // The pattern gives four-digit year, two-digit month and two-digit
                                // day joined by dashes. It uses the device's default locale and
                                // time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                intent.putExtra("date",sdf.format(myCalendar.getTime()));
                                //интент с датой на доступ к результату
                                context.startActivity(intent);
                            }
                        };
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    //переход на окно Пользователя( аккаунт / история заданий)
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_calendar: {// выбор даты из календаря
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    // The connection is checked only before the dialog opens. Once
                                    // a date is picked, onDateSet starts the manifest screen with
                                    // no further check.
                                    new DatePickerDialog(context, date, myCalendar
                                            .get(java.util.Calendar.YEAR), myCalendar.get(java.util.Calendar.MONTH),
                                            myCalendar.get(java.util.Calendar.DAY_OF_MONTH)).show();
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_before: {// выбор даты на день раньше
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    // Each date item opens a new ShippingManifestMainActivity on
                                    // top. The screen for the old date stays underneath in the
                                    // back stack.
                                    Intent intent = new Intent(context, ShippingManifestMainActivity.class);
                                    // add() works on a copy, so the caller's pickUpDate stays on
                                    // the day its screen shows. Calendar carries over month and
                                    // year, so the 1st of a month minus one day becomes the last
                                    // day of the previous month.
                                    java.util.Calendar day = (java.util.Calendar) pickUpDate.clone();
                                    day.add(java.util.Calendar.DATE, -1);
                                    // Same format as the calendar path, so all three date items
                                    // send a date extra in one form.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    intent.putExtra("date",sdf.format(day.getTime()));
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_next: { // выбор даты на день позже
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, ShippingManifestMainActivity.class);
                                    // Same as "before", in the other direction. The last day of a
                                    // month plus one gives the 1st of the next month.
                                    java.util.Calendar day = (java.util.Calendar) pickUpDate.clone();
                                    day.add(java.util.Calendar.DATE, 1);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    intent.putExtra("date",sdf.format(day.getTime()));
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            // Today is the only date item that sends no date extra.
                            case R.id.action_today: {// выбор даты сегодня
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    // The started screen gets no "date" key. Whatever day it shows
                                    // comes from its own handling of a missing extra.
                                    Intent intent = new Intent(context, ShippingManifestMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        // As in the other bars, true keeps the tapped date item highlighted even
                        // when the connection check failed.
                        return true;
                    }
                });
    }
    /**
     * Shipping manifest item screen. context must be an Activity, because reload and list cast it
     * to call finish, getIntent and onBackPressed.
     */
    public void bottomNavShippingManifestItem(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        // The highlighting step comes first, for the reason given in bottomNavCutter.
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    //переход на окно Пользователя( аккаунт / история заданий)
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            // Reload finishes this screen and starts its own launching Intent
                            // again, extras included, so the same item is shown afresh.
                            case R.id.action_reload: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    ((Activity) context).finish();
                                    // finish only schedules the close, so this Activity can still
                                    // start the new copy on the next line. Without finish, the old
                                    // copy would stay below the new one.
                                    context.startActivity(((Activity) context).getIntent());
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_list: {
                                // List goes back through onBackPressed instead of starting a
                                // screen. It relies on the previous screen in the back stack being
                                // the list this item returned from.
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    ((Activity) context).onBackPressed();
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * Ibox complete-the-set bar. Account plus action_menu_main, which opens
     * IboxCompleteTheSetMainActivity. Both are behind the connection check.
     */
    public void bottomIboxCompleteTheSet(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_menu_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, IboxCompleteTheSetMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * Packing-box bar. Account plus action_packing_box_main, which opens PackingBoxMainActivity.
     */
    public void bottomNavPackingBox(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_packing_box_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, PackingBoxMainActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }
    /**
     * NFC card bar. Unlike every other bar here, none of its items checks the connection or can
     * show alertErrorInternet.
     */
    public void bottomNfcCard(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Read and write are separate activities, so switching between them starts
                        // a new screen rather than changing a mode.
                        switch (item.getItemId()) {
                            case R.id.NfcCardBottomNavigation_ReadCard: {
                                Intent intent = new Intent(context, NfcCardReadCard.class);
                                context.startActivity(intent);
                                break;
                            }
                            case R.id.NfcCardBottomNavigation_WriteCard: {
                                Intent intent = new Intent(context, NfcCardWriteCard.class);
                                context.startActivity(intent);
                                break;
                            }
                            case R.id.action_menu_account: {
                                Intent intent = new Intent(context, AccountActivity.class);
                                context.startActivity(intent);
                                break;
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Foreign-barcode label bar with three items. Besides account and its own main screen, it can
     * jump to the ibox move screen.
     */
    public void bottomNavPrintLabelByForeignBarcode(Context context, int menuItem, BottomNavigationView bottomNavigationView) {
        bottomNavigationView.setSelectedItemId(menuItem);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_menu_account: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, AccountActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            // Opens IboxMovetoActivity, which belongs to a different module. This
                            // is the only bar here whose items lead outside its own module, apart
                            // from the shared AccountActivity.
                            case R.id.action_menu_ibox_move_to: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, IboxMovetoActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }
                            case R.id.action_menu_main: {
                                if (DeviceComponents.checkInternetConnection(context)) {
                                    Intent intent = new Intent(context, PrintLabelByForeignBarcodeActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    alertErrorInternet(context);
                                }
                                break;
                            }

                        }
                        return true;
                    }
                });
    }
}
